/*
 * Shows an alert with a fixed red title, the given message and an OK button that ends the alarm
 * through onDismiss.
 */
package com.caltavel.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.caltavel.R
import com.caltavel.cyan
import com.caltavel.red

/** The alarm that has just arrived; closing it resets the alarm. */
@Composable
fun SignalAlarmDialog(message: String, onDismiss: () -> Unit) {
    // The OK button, a tap outside and back all call the same onDismiss, so every way of closing
    // the dialog resets the alarm.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.signal_alarm_title), color = red, fontWeight = FontWeight.Bold) },
        text = { Text(message, color = Color.White) },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.ok), color = cyan) }
        }
    )
}
