/*
 * Finishes a code request by clearing the busy flag and showing the returned message and outcome;
 * only success moves the form to step 2, so a failure leaves step 1.
 */
package com.caltavel.ui

internal class SubmitResultHandler(
    private val isSubmitting: androidx.compose.runtime.MutableState<Boolean>,
    private val infoMessage: androidx.compose.runtime.MutableState<String>,
    private val isSuccess: androidx.compose.runtime.MutableState<Boolean>,
    private val step: androidx.compose.runtime.MutableState<Int>
) : (Boolean, String) -> Unit {
    override fun invoke(ok: Boolean, msg: String) {
        isSubmitting.value = false
        infoMessage.value = msg
        isSuccess.value = ok
        if (ok) step.value = 2
    }
}
