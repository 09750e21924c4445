/*
 * Registers the notification channel for the dimmer service's foreground notification and exposes
 * its id, so the builder posts to the same channel. createChannel needs API 26, so the service
 * calls it only there, before building the notification.
 */
package com.lorbetro.bhat.screendimmer.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color

class NotificationHelper(private val context: Context) {

    companion object {
        private const val CHANNEL_ID = "com.example.screendimmer.service"
        private const val CHANNEL_NAME = "Dim Easy"
        private const val CHANNEL_DESCRIPTION = "Dim filter Service"
    }

    fun createChannel() {
        val notificationChannel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT).apply {
            setDescription(CHANNEL_DESCRIPTION)
            enableLights(true)
            lightColor = Color.RED
            enableVibration(false)
        }
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(notificationChannel)
    }

    fun getChannelId(): String {
        return CHANNEL_ID
    }
}
