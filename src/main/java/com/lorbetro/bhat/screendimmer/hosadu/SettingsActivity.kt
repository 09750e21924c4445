/*
 * Hosts the settings screen and drives the dimmer service from preference changes. onCreate
 * installs SettingsFragment, whose listeners call back into the activity to start or stop the
 * service, recolor the filter or open the store page; the dim slider gets the activity so its
 * setDimAmount reaches the service. Starting means both a foreground start and a bind, and
 * DimmerServiceConnection then fills dimmerService and serviceBound. Every forwarding method goes
 * through dimmerService, so calls made before the bind completes do nothing. onResume repeats the
 * overlay permission check each time the screen returns.
 */
package com.lorbetro.bhat.screendimmer.hosadu

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import com.jaredrummler.android.colorpicker.ColorPreferenceCompat
import com.lorbetro.bhat.screendimmer.R
import com.lorbetro.bhat.screendimmer.service.ScreenDimmerService
import com.lorbetro.bhat.screendimmer.view.SeekbarPreference

class SettingsActivity : AppCompatActivity() {


    /**
     * True between onServiceConnected and an unbind. It guards unbindService, which throws if the
     * connection is not bound, and lets startDimmerService skip a second bind.
     */
    private var serviceBound = false
    /**
     * Set only in onServiceConnected; the forwarding methods below do nothing while it is null.
     */
    private var dimmerService: ScreenDimmerService? = null
    /**
     * One connection object serves every bind and unbind, because unbindService must receive the
     * same instance that bindService got.
     */
    private val serviceConnection = DimmerServiceConnection()

    /**
     * Below API 23 the overlay permission is granted at install, so only newer versions are
     * checked. A missing grant opens a dialog the user cannot dismiss without choosing.
     */
    private fun checkOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) { showOverlayPermissionDialog() }
        }
    }

    /**
     * Passes the stored preferences to the service so it can build the overlay. It does nothing
     * until the service is bound.
     */
    private fun applyPreferences() {
        dimmerService?.let {
            val pref = PreferenceManager.getDefaultSharedPreferences(this)
            it.showFilter(pref)
        }
    }

    private fun applyFilterColor(color: Int) {
        dimmerService?.setFilterColor(color)
    }

    /**
     * Tries the store app's market scheme first. If no activity handles it, the
     * ActivityNotFoundException falls back to the web page for the same package.
     */
    private fun openPlayStore() {
        try {
            val uri = Uri.parse("market://details?id=$packageName")
            startActivity(Intent(Intent.ACTION_VIEW,  uri))
        } catch (anf: ActivityNotFoundException) {
            val  uri = Uri.parse("http://play.google.com/store/apps/details?id=$packageName")
            startActivity(Intent(Intent.ACTION_VIEW, uri));
        }
    }

    /**
     * Stops the service first, so its onDestroy removes the overlay, then clears every stored
     * preference. recreate runs onCreate again, which restarts the service, but the enable key is
     * now cleared, so no filter is shown.
     */
    private fun resetSettings() {
        stopDimmerService()
        val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
        editor.clear()
        editor.apply()
        recreate()
    }

    /**
     * OK opens the system overlay-permission page for this package. Cancel closes the activity,
     * since the filter cannot be drawn without the grant.
     */
    private fun showOverlayPermissionDialog() {

        AlertDialog.Builder(this).apply {
            setTitle(R.string.dialog_perm_title)
            setMessage(getString(R.string.perm_request_msg))
            setPositiveButton("OK") { _, _ ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val myIntent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${packageName}"))
                    startActivity(myIntent)
                } else {
                    TODO("VERSION.SDK_INT < M")
                }
            }
            setCancelable(false)
            setNegativeButton("Cancel") { _, _ ->
                finish()
            }
            show()
        }

    }

    private fun showResetDialog() {
        AlertDialog.Builder(this).apply {
            setTitle(R.string.reset_dail_title)
            setMessage(getString(R.string.reset_setting_msg))
            setIcon(R.drawable.ic_settings_backup_restore_24px)
            setPositiveButton("OK") { _, _ -> resetSettings() }
            setNegativeButton("Cancel", NoOpClickListener)
            show()
        }
    }

    /**
     * If already bound, this only reapplies preferences, and showFilter ignores the call when a
     * filter view exists. Otherwise it starts the service in the foreground and binds it. The
     * filter then appears from the service's onCreate or from onServiceConnected, and both check
     * the enable key.
     */
    private fun startDimmerService() {
        if (serviceBound) applyPreferences()
        else {
            val intent = Intent(this, ScreenDimmerService::class.java)
            ContextCompat.startForegroundService(this, intent)
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
       }
    }

    /**
     * Unbinds first, because a bound service keeps running after stopService. Only with the
     * binding gone does stopService destroy the service and remove the overlay.
     */
    private fun stopDimmerService() {
        val intent = Intent(this, ScreenDimmerService::class.java)
        if (serviceBound) {
            unbindService(serviceConnection)
            serviceBound = false
        }
        stopService(intent)
    }

    /**
     * Called by the dim slider preference. It forwards the raw value, which the service divides by
     * 120.
     */
    fun setDimAmount(value: Int) {
        dimmerService?.setDimAmount(value)
    }

    /**
     * Runs on every creation, including after recreate, so the service is started and bound again
     * each time.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)
         supportFragmentManager.beginTransaction()
            .replace(R.id.settings, SettingsFragment())
            .commit()
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        startDimmerService()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.settings_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Only unbinds. The service was also started, so it keeps running, with its overlay, after
     * this screen closes.
     */
    override fun onDestroy() {
        if (serviceBound) {
            unbindService(serviceConnection)
            serviceBound = false
        }
        super.onDestroy()
    }

    /**
     * Home acts as back, and reset only shows a confirmation dialog; super is called in every
     * case.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) onBackPressed()
        else if (item.itemId == R.id.reset) showResetDialog()
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        checkOverlayPermission()
    }

    /**
     * Every listener casts its activity to SettingsActivity, so this fragment only works inside
     * that activity.
     */
    class SettingsFragment : PreferenceFragmentCompat() {

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {

            setPreferencesFromResource(R.xml.root_preferences, rootKey)
            // Returning true lets the switch store its new value, which the service later reads as
            // the enable key.
            findPreference<SwitchPreferenceCompat>(getString(R.string.key_enable))?.setOnPreferenceChangeListener { _, value ->
                if (value as Boolean) (activity as SettingsActivity).startDimmerService()
                else (activity as SettingsActivity).stopDimmerService()
                return@setOnPreferenceChangeListener true
            }

            findPreference<SeekbarPreference>(getString(R.string.key_change_dim_val))?.apply {
                setSettingsActivity(activity as SettingsActivity)
            }

            // The picker's value is an Int color. It is applied to the live view, and returning
            // true stores it for the next showFilter.
            findPreference<ColorPreferenceCompat>(getString(R.string.key_change_color))?.setOnPreferenceChangeListener { _, value ->
                (activity as SettingsActivity).applyFilterColor(value as Int)
                return@setOnPreferenceChangeListener true
            }

            findPreference<Preference>(getString(R.string.rate_me))?.setOnPreferenceClickListener {
                (activity as SettingsActivity).openPlayStore()
                return@setOnPreferenceClickListener true
            }
        }

    }

    /**
     * Stateless, so one shared object can serve any dialog's Cancel button, which then only
     * dismisses.
     */
    private object NoOpClickListener: DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {
        }

    }

    /**
     * Inner, so its callbacks can set the activity's fields.
     */
    private inner class DimmerServiceConnection: ServiceConnection {

        /**
         * The cast only holds for an in-process bind to ScreenDimmerService. Preferences are
         * applied only when the enable switch is on, so binding while it is off shows nothing.
         */
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            val binder = service as ScreenDimmerService.LocalBinder
            dimmerService = binder.getService()
            serviceBound = true

            PreferenceManager.getDefaultSharedPreferences(baseContext).run {
                if (getBoolean(getString(R.string.key_enable), false)) {
                    applyPreferences()
                }
            }
        }

        /**
         * Runs when the service's process is lost, not on unbind. Clearing the flag keeps a later
         * unbindService from running on the dead connection, and the overlay permission check runs
         * again.
         */
        override fun onServiceDisconnected(name: ComponentName) {
            serviceBound = false
            checkOverlayPermission()
        }

    }

}
