package com.lorbetro.bhat.screendimmer.view

import android.content.Context
import android.util.AttributeSet
import androidx.preference.SeekBarPreference
import com.lorbetro.bhat.screendimmer.hosadu.SettingsActivity

/**
 * The dim amount seek bar. Every move is kept in prefs and handed at once to the settings screen,
 * which passes it on to the running filter.
 */
class SeekbarPreference(context: Context, attrs: AttributeSet?) : SeekBarPreference(context, attrs) {

    companion object {
        /**
         * The prefs key of the dim amount, the same string as R.string.key_change_dim_val.
         */
        fun getDimValueKey(): String {
            return "key_change_dim_val"
        }
    }

    private var settingsActivity: SettingsActivity? = null

    init {
        updatesContinuously = true
    }

    fun setSettingsActivity(activity: SettingsActivity) {
        settingsActivity = activity
    }

    override fun callChangeListener(newValue: Any?): Boolean {
        val accepted = super.callChangeListener(newValue)
        if (accepted) settingsActivity?.setDimAmount(newValue as Int)
        return accepted
    }
}
