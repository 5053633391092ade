package com.caltavel.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import com.caltavel.R

/**
 * Posts trade and signal-alarm notifications on the app's alarm channel.
 */
object AlarmNotificationService {

    const val CHANNEL_ID = "caltavel_alarms"

    fun sendTradeNotification(context: Context, title: String, message: String) {
        post(context, title, message)
    }

    fun sendAlarmNotification(context: Context, coin: String, message: String, direction: String) {
        post(context, context.getString(R.string.cvm_alarm_notif_title, coin, direction), message)
    }

    private fun post(context: Context, title: String, message: String) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, context.getString(R.string.cvm_alarm_channel_name), NotificationManager.IMPORTANCE_HIGH)
            )
        }
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setAutoCancel(true)
            .build()
        // A new id per call keeps earlier notifications on screen.
        manager.notify((System.currentTimeMillis() % Int.MAX_VALUE).toInt(), notification)
    }
}
