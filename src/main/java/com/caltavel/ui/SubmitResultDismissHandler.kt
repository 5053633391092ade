/*
 * Finishes a reset request by clearing the busy flag and showing the returned message and outcome;
 * onDismiss runs only when ok is true, after the states are written.
 */
package com.caltavel.ui

internal class SubmitResultDismissHandler(
    private val onDismiss: () -> Unit,
    private val isSubmitting: androidx.compose.runtime.MutableState<Boolean>,
    private val infoMessage: androidx.compose.runtime.MutableState<String>,
    private val isSuccess: androidx.compose.runtime.MutableState<Boolean>
) : (Boolean, String) -> Unit {
    override fun invoke(ok: Boolean, msg: String) {
        isSubmitting.value = false
        infoMessage.value = msg
        isSuccess.value = ok
        if (ok) onDismiss()
    }
}
