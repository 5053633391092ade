package com.caltavel.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caltavel.R
import com.caltavel.cyan
import com.caltavel.gray
import com.caltavel.green
import com.caltavel.yellow

/**
 * Shown when the daily analysis limit is used up: the exchange referral links and codes, a field
 * to save the exchange UID, the support link and a close button.
 */
@Composable
fun LimitReachedDialog(
    used: Int,
    limit: Int,
    mexcLink: String,
    bitgetLink: String,
    mexcCode: String,
    bitgetCode: String,
    onDismiss: () -> Unit,
    onSaveUid: (String) -> Unit,
    onOpenSupport: () -> Unit
) {
    var uid by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.limit_title), color = yellow, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.limit_message, used, limit), color = Color.White, fontSize = 13.sp)
                Text(stringResource(R.string.limit_exchange_hint), color = gray, fontSize = 12.sp)
                if (mexcLink.isNotEmpty() || mexcCode.isNotEmpty()) {
                    Text(stringResource(R.string.limit_exchange_line, "MEXC", mexcCode, mexcLink), color = cyan, fontSize = 12.sp)
                }
                if (bitgetLink.isNotEmpty() || bitgetCode.isNotEmpty()) {
                    Text(stringResource(R.string.limit_exchange_line, "BITGET", bitgetCode, bitgetLink), color = cyan, fontSize = 12.sp)
                }
                OutlinedTextField(
                    value = uid, onValueChange = { uid = it }, singleLine = true,
                    label = { Text(stringResource(R.string.limit_uid_label)) }, modifier = Modifier.fillMaxWidth()
                )
                TextButton(onClick = { onSaveUid(uid.trim()) }, enabled = uid.isNotBlank()) {
                    Text(stringResource(R.string.limit_save_uid), color = green)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onOpenSupport) { Text(stringResource(R.string.limit_support), color = cyan) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_close), color = gray) }
        }
    )
}
