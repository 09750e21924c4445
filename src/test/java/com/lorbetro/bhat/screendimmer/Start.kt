/*
 * Starts the app as a launcher would and prints what it shows: the launch activity's title, each
 * top-level preference with its stored value, whether an overlay window is attached, and the
 * foreground notification, then writes the activity's window to a PNG. The service is created and
 * its binder registered before the activity starts, so the bind made during setup connects; the
 * overlay permission is granted first so no permission dialog covers the screen. Native graphics
 * mode lets the decor view be drawn into a real bitmap.
 */
package com.lorbetro.bhat.screendimmer

import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import com.lorbetro.bhat.screendimmer.service.ScreenDimmerService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import java.io.File

/**
 * The start: plays the host's part as Android would, then shows what the app shows. Its name keeps
 * it out of the test run; `mvn test -Dtest=Start` runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Android creates the service that the activity starts and hands its binder to bindService.
        val service = Robolectric.buildService(ScreenDimmerService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, ScreenDimmerService::class.java), service.onBind(Intent()))
        // The user has once allowed drawing over other apps in the system settings.
        ShadowSettings.setCanDrawOverlays(true)

        // Taken from the package's launcher intent rather than a named class, so this starts
        // whichever activity the manifest marks for launch.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get() as AppCompatActivity
        ShadowLooper.idleMainLooper()

        println("== ${activity.javaClass.simpleName}, action bar title '${activity.supportActionBar?.title}'")
        val fragment = activity.supportFragmentManager.fragments.first() as PreferenceFragmentCompat
        val screen: PreferenceGroup = fragment.preferenceScreen
        // Values come from the screen's own prefs; a key never written prints "-". Only direct
        // children of the screen are listed, not those inside nested groups.
        val values = screen.sharedPreferences!!.all
        for (i in 0 until screen.preferenceCount) {
            val pref = screen.getPreference(i)
            println("  ${pref.title} [${pref.key}] = ${values[pref.key] ?: "-"}")
        }
        // as? skips windows whose layout params are of another type instead of throwing.
        val overlay = WindowManagerGlobal.getInstance().windowViews.any {
            (it.layoutParams as? WindowManager.LayoutParams)?.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        }
        println("== overlay attached: $overlay")
        val notification = shadowOf(service).lastForegroundNotification
        val extras = notification.extras
        println("== notification on channel '${notification.channelId}': ${extras.getCharSequence("android.title")}, " +
            "${extras.getCharSequence("android.text")}, actions ${notification.actions.map { it.title }}")
        val manager = app.getSystemService(NotificationManager::class.java)
        println("   posted: ${shadowOf(manager).allNotifications.size}")

        val decor = activity.window.decorView
        // Uses the size the decor got during setup; a zero width or height would make createBitmap
        // throw.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(android.graphics.Canvas(bitmap))
        // The path is relative to the working directory, and the target folder must already exist
        // or opening the stream fails.
        val png = File("target/start.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screen written to ${png.absolutePath}")
    }
}
