/*
 * Builds and posts a high-priority notification for a signal alarm. The constructor registers the
 * channel on Android O and later, so it exists before showSignalAlarm posts on CHANNEL_ID. Each
 * call builds an intent back into MainActivity with the tab index and coin, wraps it in a
 * PendingIntent, and posts under an id derived from the coin.
 */
package com.caltavel.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.caltavel.MainActivity
import com.caltavel.R

/**
 * Posts signal alarms on their own channel; tapping one opens the analysis tab on that coin.
 */
class NotificationHelper(private val context: Context) {

    init {
        // Notification channels exist only from Android O on; creating one whose id already exists
        // does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, context.getString(R.string.notif_signal_channel), NotificationManager.IMPORTANCE_HIGH)
            context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }
    }

    fun showSignalAlarm(coin: String, signal: String, message: String, title: String, confluence: Int?) {
        val intent = Intent(context, MainActivity::class.java).apply {
            // With both flags, a running MainActivity is brought forward with any activities above
            // it closed, and an instance already on top gets the intent instead of a new one being
            // made.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("open_tab", 1)
            putExtra("coin", coin)
        }
        // The coin's hash serves as the request code, so each coin keeps its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the extras for the same coin, and FLAG_IMMUTABLE is
        // required from Android 12 on.
        val pending = PendingIntent.getActivity(
            context, coin.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // For signal "BUY", message "RSI cross" and confluence 4 the text is "BUY · RSI cross
        // (4)"; without confluence the bracket is left out.
        val text = if (confluence != null) "$signal · $message ($confluence)" else "$signal · $message"
        // BigTextStyle shows the full text when the notification is expanded, and auto-cancel
        // removes it once tapped.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        try {
            // The coin's hash is also the notification id, so a new alarm for the same coin
            // replaces the one still shown.
            NotificationManagerCompat.from(context).notify(coin.hashCode(), notification)
        } catch (e: SecurityException) {
            // Notification permission was refused: the alarm is not shown.
        }
    }

    companion object {
        const val CHANNEL_ID = "signal_alarms"
    }
}
