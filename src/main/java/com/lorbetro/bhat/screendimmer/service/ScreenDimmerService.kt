/*
 * Runs in the foreground and draws a full-screen, touch-through overlay view whose background
 * color and window dim amount form the filter. The activity binds through LocalBinder and calls
 * showFilter, setFilterColor and setDimAmount. Notification actions reach the running service
 * through the static instance field, set in onCreate and cleared in onDestroy, and add or remove
 * the same filterView. While paused, filterView stays non-null, so play and pause go by its window
 * token, and showFilter builds a new view only when the field is null.
 */
package com.lorbetro.bhat.screendimmer.service

import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.PixelFormat
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.lorbetro.bhat.screendimmer.R
import com.lorbetro.bhat.screendimmer.hosadu.SettingsActivity
import com.lorbetro.bhat.screendimmer.view.SeekbarPreference

class ScreenDimmerService : Service() {

    companion object {
        /**
         * Static handle for the broadcast receiver, which has no binding. It is null before
         * onCreate and after onDestroy.
         */
        private var instance: ScreenDimmerService?  = null
        fun getInstance() : ScreenDimmerService? {
            return instance
        }
    }

    private val binder = LocalBinder()
    /**
     * Set once a filter view is added, and setDimAmount does nothing before that. Pause does not
     * clear it.
     */
    private var filterActive = false
    /**
     * Built on first use and then reused, so alpha and dim changes mutate the same params that
     * play re-adds the view with.
     */
    private val layoutParams by lazy(LayoutParamsFactory)
    private var filterView: View? = null

    /**
     * API 26 and up needs a channel id; older versions use the builder without one.
     */
    private fun createNotificationBuilder(context: Context) =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)  NotificationCompat.Builder(context, NotificationHelper(context).getChannelId())
        else    NotificationCompat.Builder(context)

    /**
     * Each action gets its own request code (0, 1, 2). PendingIntents whose intents differ only in
     * extras would otherwise match, and with FLAG_UPDATE_CURRENT they would all carry the last
     * extra.
     */
    private fun startForegroundNotification() {

        val shutDownIntent = Intent(this, NotificationReceiver::class.java)
        shutDownIntent.putExtra("action_extra", "com.example.screendimmer.shutdown")
        val shutDownPendingActionIntent = PendingIntent.getBroadcast(this, 0, shutDownIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        val playIntent = Intent(this, NotificationReceiver::class.java)
        playIntent.putExtra("action_extra", "com.example.screendimmer.play")
        val playPendingActionIntent = PendingIntent.getBroadcast(this, 1, playIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        val pauseIntent = Intent(this, NotificationReceiver::class.java)
        pauseIntent.putExtra("action_extra", "com.example.screendimmer.pause")
        val pausePendingActionIntent = PendingIntent.getBroadcast(this, 2, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT)


        // Tapping the notification body reopens the settings screen.
        val notificationIntent = Intent(this, SettingsActivity::class.java)
        val pendingNotificationIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0)

        val notification = createNotificationBuilder(this).run {
            setSmallIcon(R.mipmap.ic_launcher)
            setContentTitle("Dim Easy")
            setContentText("Dim filter is active")
            addAction(R.drawable.play, "Start", playPendingActionIntent)
            addAction(R.drawable.pause, "Pause", pausePendingActionIntent)
            addAction(R.drawable.stop, "Stop", shutDownPendingActionIntent)
            setContentIntent(pendingNotificationIntent)
        }.build()

        // The id must be non-zero. onCreate calls this before showFilter, so the foreground start
        // follows startForegroundService promptly.
        startForeground(8, notification)
    }


    /**
     * Does nothing if a filter view exists, even a paused, detached one. Alpha is stored in
     * tenths, so the default 1 gives 0.1. Dim is divided by 120, so the default 50 gives about
     * 0.42. Any exception, such as addView being refused, drops the view and stops the service.
     */
    fun showFilter(defaultSharedPreferences: SharedPreferences) {
        if (filterView == null) {
            try {

                val alpha = defaultSharedPreferences.getInt(getString(R.string.key_change_alpha_val), 1)
                layoutParams.alpha = alpha / 10F

                val dim = defaultSharedPreferences.getInt(SeekbarPreference.getDimValueKey(), 50)
                layoutParams.dimAmount = dim / 120F

                val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                filterView = layoutInflater.inflate(R.layout.filter_layout, null)
                filterView?.let {
                    val color = defaultSharedPreferences.getInt(getString(R.string.key_change_color), ContextCompat.getColor(this, R.color.defaultcolor))
                    it.setBackgroundColor(color)
                    // Set before addView, so a throwing addView is undone by the catch.
                    filterActive = true
                    windowManager.addView(it, layoutParams)
                }
            } catch (e: Exception) {
                filterView = null
                filterActive = false
                stopSelf()
            }
        }
    }

    /**
     * Also changes a paused, detached view, so the color shows when play re-adds it.
     */
    fun setFilterColor(color: Int) {
        filterView?.setBackgroundColor(color)
    }

    /**
     * Only an attached view, one with a window token, is updated. While paused, the new dim waits
     * in layoutParams and applies when play re-adds the view. For example, 60 gives 0.5.
     */
    fun setDimAmount(amount: Int) {
        if (filterActive) {
            val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val dim = amount / 120F
            layoutParams.dimAmount = dim
            filterView?.takeIf { it.windowToken != null }?.let {  windowManager.updateViewLayout(it, layoutParams) }
        }
    }


    /**
     * Every bind gets the same binder, which hands back this instance directly.
     */
    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    /**
     * Order matters: the channel must exist before the notification, and the foreground start
     * comes before the filter. The filter appears only if the enable key is on.
     */
    override fun onCreate() {
        super.onCreate()
        instance = this
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) NotificationHelper(this).createChannel()
        startForegroundNotification()
        if (pref.getBoolean(getString(R.string.key_enable), false)) showFilter(pref)
    }

    /**
     * Removes the view only if it is attached, because removeView on a detached view throws.
     */
    override fun onDestroy() {
        super.onDestroy()
        filterView?.takeIf { it.windowToken != null }?.let {
            (getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(it)
        }
        filterActive = false
        instance = null
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed. onCreate then
     * reapplies the filter from saved preferences.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return  START_STICKY
    }

    /**
     * Returns the service object itself, so it is only usable within the same process.
     */
    inner class LocalBinder: Binder() {
        fun getService(): ScreenDimmerService {
           return this@ScreenDimmerService
        }
    }

    /**
     * Acts on whatever instance is alive. With no running service, every branch does nothing
     * except the stopService call in shutdown.
     */
    class NotificationReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.getStringExtra("action_extra")
            when(action) {
                "com.example.screendimmer.shutdown" -> {
                    // Shutdown removes the view if it is attached and turns the enable key off, so
                    // the switch and the service's onCreate both treat the filter as off.
                    getInstance()?.filterView?.windowToken?.let {
                        val windowManager = context?.getSystemService(WINDOW_SERVICE) as WindowManager
                        windowManager.removeView(getInstance()?.filterView)
                        PreferenceManager.getDefaultSharedPreferences(context).edit().run {
                            putBoolean(context?.getString(R.string.key_enable), false)
                            apply()
                        }
                    }
                    // A still-bound service outlives stopService, so it must not keep the removed view.
                    getInstance()?.filterView = null
                    val serviceIntent = Intent(context, ScreenDimmerService::class.java)
                    context?.stopService(serviceIntent)
                }
                "com.example.screendimmer.play" -> {
                    // Play re-adds the retained view only when it is detached, since adding an
                    // attached view throws.
                    if (getInstance()?.filterView?.windowToken == null) {
                        val windowManager = context?.getSystemService(WINDOW_SERVICE) as WindowManager
                        getInstance()?.filterView?.let { windowManager.addView(it, getInstance()?.layoutParams) }
                    }
                }
                "com.example.screendimmer.pause" -> {
                    // Pause removes the view but keeps the reference and filterActive, so play and
                    // later color or dim changes still act on it.
                    getInstance()?.filterView?.windowToken?.let {
                        val windowManager = context?.getSystemService(WINDOW_SERVICE) as WindowManager
                        windowManager.removeView(getInstance()?.filterView)

                    }
                }
            }

        }
    }

    // Full-screen overlay that ignores touches and dims what lies behind it
    private object LayoutParamsFactory : () -> WindowManager.LayoutParams {
        /**
         * Below API 26 it uses TYPE_SYSTEM_OVERLAY, because the application overlay type needs API
         * 26. FLAG_DIM_BEHIND makes dimAmount darken the screen under the view, while alpha sets
         * the view's own opacity.
         */
        override fun invoke(): WindowManager.LayoutParams = with(WindowManager.LayoutParams()) {
            val type =  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else    WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY

            val flag =  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)    (WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    or WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            else    (WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    or WindowManager.LayoutParams.FLAG_DIM_BEHIND)


            this.apply {
                width = WindowManager.LayoutParams.MATCH_PARENT
                height = WindowManager.LayoutParams.MATCH_PARENT

                this.type = type
                this.flags = flag
                // A transparent pixel format lets the view's color and alpha blend with the screen
                // below.
                format = PixelFormat.TRANSPARENT
            }
        }
    }

}
