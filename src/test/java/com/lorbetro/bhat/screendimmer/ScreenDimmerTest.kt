/*
 * Runs the settings activity and the dimmer service together under Robolectric and checks what a
 * user would meet: the screen, the overlay window, the foreground notification, dialogs and stored
 * prefs. Most tests first call launch, which sets the overlay permission and the enable flag,
 * creates the service, registers its binder for bindService, sets up the activity and drains the
 * main looper. Helpers then find preferences by their string keys, pick the filter out of the
 * global window list by its window type, and read the service's last foreground notification.
 * Activity and service read the same default prefs, so tests seed them before launch and read them
 * back to see what was kept.
 */
package com.lorbetro.bhat.screendimmer

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.SeekBar
import androidx.appcompat.app.ActionBar
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SeekBarPreference
import androidx.preference.SwitchPreferenceCompat
import com.jaredrummler.android.colorpicker.ColorPreferenceCompat
import com.lorbetro.bhat.screendimmer.hosadu.SettingsActivity
import com.lorbetro.bhat.screendimmer.service.ScreenDimmerService
import com.lorbetro.bhat.screendimmer.view.SeekbarPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class ScreenDimmerTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The same default store that the screen and the service read, so values written here before
     * launch are the ones they start from.
     */
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    private lateinit var service: ServiceController<ScreenDimmerService>
    /**
     * Kept so a test can drive the activity through pause and resume after launch.
     */
    private lateinit var screen: ActivityController<SettingsActivity>

    /**
     * Compared against the component of started and stopped service intents.
     */
    private val dimmer = ComponentName(app, ScreenDimmerService::class.java)

    /**
     * The resolved string must equal the key used in the preference screen, or findPreference
     * returns null and the !! in pref throws.
     */
    private fun key(id: Int) = app.getString(id)

    /**
     * Runs tasks posted to the main looper, so work queued by clicks, binding or sent intents has
     * happened before anything is asserted.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Android's part: creates the service and hands its binder to bindService, then launches the screen. */
    private fun launch(enabled: Boolean = false, canDraw: Boolean = true): SettingsActivity {
        // Set before setup, because the screen checks the permission as it resumes.
        ShadowSettings.setCanDrawOverlays(canDraw)
        prefs.edit().putBoolean(key(R.string.key_enable), enabled).apply()
        service = Robolectric.buildService(ScreenDimmerService::class.java).create()
        // The service must exist and its binder be registered before the activity is set up, so
        // the bind made during setup connects at once.
        shadowOf(app).setComponentNameAndServiceForBindService(dimmer, service.get().onBind(Intent()))
        screen = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        idle()
        return screen.get()
    }

    /**
     * Assumes the preference fragment is the first fragment attached.
     */
    private fun SettingsActivity.fragment() = supportFragmentManager.fragments.first() as PreferenceFragmentCompat

    private fun <T : Preference> SettingsActivity.pref(id: Int): T = fragment().findPreference(key(id))!!

    /**
     * Filters every attached window view down to application overlays, which separates the filter
     * from the activity's own windows.
     */
    private fun overlays() = WindowManagerGlobal.getInstance().windowViews.filter {
        (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    }

    /**
     * singleOrNull gives null for none and also for more than one, so a duplicated filter fails
     * any assertion that uses overlay()!!.
     */
    private fun overlay(): View? = overlays().singleOrNull()

    private fun View.params() = layoutParams as WindowManager.LayoutParams

    private fun notification(): Notification = shadowOf(service.get()).lastForegroundNotification

    /**
     * Clicks a dialog button, then idles so whatever the click posts has run.
     */
    private fun AlertDialog.press(which: Int) {
        getButton(which).performClick()
        idle()
    }

    @Test
    fun startShowsSettingsAndStartsServiceWithItsNotification() {
        val activity = launch()
        // Launching the screen must both start the service and bind to it once.
        assertEquals(dimmer, shadowOf(app).nextStartedService.component)
        assertEquals(1, shadowOf(app).boundServiceConnections.size)
        val bar = activity.supportActionBar!!
        assertEquals("", bar.title)
        assertTrue(bar.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        val preferences = activity.fragment().preferenceScreen
        assertEquals(5, preferences.preferenceCount)

        // This id must match the channel the service creates.
        val channel = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("com.example.screendimmer.service")
        assertEquals("Dim Easy", channel.name)
        assertEquals("Dim filter Service", channel.description)
        val notification = notification()
        assertEquals(channel.id, notification.channelId)
        assertEquals("Dim filter is active", notification.extras.getCharSequence(Notification.EXTRA_TEXT))
        assertEquals(listOf("Start", "Pause", "Stop"), notification.actions.map { it.title })
        // launch defaults to enabled = false, so no filter is drawn yet.
        assertNull(overlay())
    }

    @Test
    fun overlayPermissionDialogOnEveryResumeWithoutPermission() {
        launch(canDraw = true)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // With the permission, no dialog appears; without it, a dialog that cannot be cancelled
        // appears, and its positive button opens the system overlay permission page for this
        // package.
        val activity = launch(canDraw = false)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.press(DialogInterface.BUTTON_POSITIVE)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.action)
        assertEquals(Uri.parse("package:${app.packageName}"), settings.data)

        assertFalse(activity.isFinishing)
        // The activity stays open, and each resume shows a new dialog; its negative button
        // finishes the activity.
        screen.pause().resume()
        val again = ShadowAlertDialog.getLatestAlertDialog()
        assertNotSame(dialog, again)
        again.press(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun enableSwitchShowsFilterFromSettingsAndOffStopsService() {
        val activity = launch()
        // Alpha 5 gives window alpha 0.5. The dim pref is unset here, and the 50 the reset test
        // expects as its value gives a dimAmount of 50 / 120 ≈ 0.417.
        activity.pref<SeekBarPreference>(R.string.key_change_alpha_val).value = 5
        val switch = activity.pref<SwitchPreferenceCompat>(R.string.key_enable)
        switch.performClick()
        idle()
        val view = overlay()!!
        assertEquals(0.5f, view.params().alpha)
        assertEquals(50 / 120f, view.params().dimAmount)
        assertEquals(Color.BLACK, (view.background as ColorDrawable).color)
        val flags = view.params().flags
        assertTrue(flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE != 0)
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, view.params().width)

        // Turning the switch off clears the pref, unbinds and stops the service. Stopping is only
        // recorded here, so the test destroys the service itself before checking the filter is
        // gone.
        switch.performClick()
        idle()
        assertFalse(prefs.getBoolean(key(R.string.key_enable), true))
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
        assertEquals(dimmer, shadowOf(app).nextStoppedService.component)
        service.destroy()
        assertNull(overlay())
    }

    @Test
    fun dimSeekBarMovesLiveOverlayAndIsKept() {
        val activity = launch(enabled = true)
        val list = activity.fragment().listView
        val seekBar = list.findViewById<SeekBar>(androidx.preference.R.id.seekbar)!!
        // A drag that has not been let go yet.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to seekBar.width / 2f, MotionEvent.ACTION_MOVE to seekBar.width - 1f)) {
            // Presses mid-bar and moves near the right end with no ACTION_UP, so the new value has
            // to reach prefs and the overlay while the drag is still in progress.
            seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, seekBar.height / 2f, 0))
        }
        val dim = prefs.getInt(SeekbarPreference.getDimValueKey(), 0)
        assertTrue(dim > 50)
        // The same value / 120 scale as in the switch test.
        assertEquals(dim / 120f, overlay()!!.params().dimAmount)
        assertEquals(dim, activity.pref<SeekbarPreference>(R.string.key_change_dim_val).value)
    }

    @Test
    fun pickedColourRecoloursLiveOverlayAndIsKept() {
        val activity = launch(enabled = true)
        // Calling onColorSelected directly skips the picker dialog; the colour must reach both the
        // overlay background and prefs.
        activity.pref<ColorPreferenceCompat>(R.string.key_change_color).onColorSelected(0, Color.RED)
        assertEquals(Color.RED, (overlay()!!.background as ColorDrawable).color)
        assertEquals(Color.RED, prefs.getInt(key(R.string.key_change_color), 0))
    }

    @Test
    fun rateOpensStoreOrElseWebPage() {
        val activity = launch()
        // Starting an activity that nothing resolves now throws, so only registered intents can
        // open.
        shadowOf(app).checkActivities(true)
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=${app.packageName}"))
        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${app.packageName}"))
        val rate = activity.pref<Preference>(R.string.rate_me)
        for (intent in listOf(web, market)) {
            shadowOf(app.packageManager).addResolveInfoForIntent(intent, ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = "store"; name = "Store" }
            })
        }
        // With both resolvable the market link is opened; once the market resolver is removed, the
        // click falls back to the web page.
        rate.performClick()
        assertEquals(market.data, shadowOf(activity).nextStartedActivity.data)

        shadowOf(app.packageManager).removeResolveInfosForIntent(market, "store")
        rate.performClick()
        assertEquals(web.data, shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun resetClearsSettingsOnlyOnOk() {
        val activity = launch(enabled = true)
        // 90 differs from the default, so a reset can be told apart from no change.
        prefs.edit().putInt(SeekbarPreference.getDimValueKey(), 90).apply()
        shadowOf(activity).clickMenuItem(R.id.reset)
        // Cancel leaves the prefs as they are and does not stop the service.
        ShadowAlertDialog.getLatestAlertDialog().press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(90, prefs.getInt(SeekbarPreference.getDimValueKey(), 0))
        assertNull(shadowOf(app).nextStoppedService)

        shadowOf(activity).clickMenuItem(R.id.reset)
        // OK stops the service, clears the enable flag and puts the dim back to 50.
        ShadowAlertDialog.getLatestAlertDialog().press(DialogInterface.BUTTON_POSITIVE)
        assertNotNull(shadowOf(app).nextStoppedService)
        assertFalse(prefs.getBoolean(key(R.string.key_enable), false))
        assertEquals(50, prefs.getInt(SeekbarPreference.getDimValueKey(), 0))
    }

    @Test
    fun upArrowGoesBack() {
        val activity = launch()
        // The up arrow arrives as android.R.id.home.
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun notificationActionsPauseStartAndStop() {
        launch(enabled = true)
        // Destructuring depends on the action order Start, Pause, Stop that the first test checks.
        val (play, pause, stop) = notification().actions.map { it.actionIntent }
        pause.send()
        idle()
        assertNull(overlay())
        // The second pause arrives while already paused. A dim of 120 is then set with no filter
        // showing and must still apply when play shows it: 120 / 120 = 1f.
        pause.send()
        idle()
        service.get().setDimAmount(120)
        play.send()
        idle()
        assertEquals(1f, overlay()!!.params().dimAmount)

        // Stop removes the filter, clears the enable flag and stops the service; the notification
        // body still opens the settings screen.
        stop.send()
        idle()
        assertNull(overlay())
        assertFalse(prefs.getBoolean(key(R.string.key_enable), true))
        assertNotNull(shadowOf(app).nextStoppedService)

        notification().contentIntent.send()
        assertEquals(SettingsActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun notificationActionsWithoutServiceDoNothing() {
        launch(enabled = true)
        val actions = notification().actions.map { it.actionIntent }
        // Actions sent after the service is destroyed must not bring a filter back.
        service.destroy()
        actions.forEach { it.send() }
        idle()
        assertNull(overlay())
    }

    @Test
    fun restartedServiceShowsFilterFromPrefsOnlyOnce() {
        // No activity here: the service alone, with enable on and alpha 10, must draw the filter
        // from prefs at once, giving alpha 10 → 1f and the black default colour. Calling
        // showFilter again must not attach a second window.
        ShadowSettings.setCanDrawOverlays(true)
        prefs.edit().putBoolean(key(R.string.key_enable), true).putInt(key(R.string.key_change_alpha_val), 10).apply()
        val restarted = Robolectric.buildService(ScreenDimmerService::class.java).create().get()
        assertEquals(1f, overlay()!!.params().alpha)
        assertEquals(Color.BLACK, (overlay()!!.background as ColorDrawable).color)
        restarted.showFilter(prefs)
        assertEquals(1, overlays().size)
    }

    @Test
    fun dimChangeWithoutFilterTouchesNoWindow() {
        // Enable is off, so a dim change has no filter to update and must not add a window.
        launch()
        service.get().setDimAmount(120)
        assertTrue(overlays().isEmpty())
    }
}
