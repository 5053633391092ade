/*
 * Renders the inner content of the forgot-password submit button from two shared states that
 * SubmitAction and its result handlers write, so the button changes as the flow moves.
 */
package com.caltavel.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caltavel.R

internal class ForgotPasswordButtonContent(
    private val isSubmitting: androidx.compose.runtime.MutableState<Boolean>,
    private val step: androidx.compose.runtime.MutableState<Int>
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // isSubmitting is set by SubmitAction before a request and cleared by a result handler, so
        // a small spinner replaces the label for exactly that window.
        if (isSubmitting.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = Color.Black
            )
        } else {
            // Only step 1 shows the send-code label; any other value, such as the 2 written by
            // SubmitResultHandler, shows the update-password label.
            val labelRes = if (step.value == 1) R.string.forgot_password_btn_send_code else R.string.forgot_password_btn_update_password
            Text(
                text = stringResource(labelRes),
                color = Color.Black,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
