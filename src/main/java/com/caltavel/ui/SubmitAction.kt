/*
 * Validates the forgot-password form and starts the request that fits the current step, writing
 * any validation error into the shared message and success states instead of calling out. On the
 * e-mail step SubmitResultHandler receives the outcome and advances to step 2. On the reset step
 * SubmitResultDismissHandler receives it and closes on success.
 */
package com.caltavel.ui

// Step 1 requests a reset code for the e-mail; later steps submit the code and the new password.
internal class SubmitAction(
    private val errEnterEmail: String,
    private val onSubmitEmail: (String, (Boolean, String) -> Unit) -> Unit,
    private val errEnterCodePassword: String,
    private val errMismatch: String,
    private val onSubmitReset: (String, String, String, (Boolean, String) -> Unit) -> Unit,
    private val step: androidx.compose.runtime.MutableState<Int>,
    private val email: androidx.compose.runtime.MutableState<String>,
    private val infoMessage: androidx.compose.runtime.MutableState<String>,
    private val isSuccess: androidx.compose.runtime.MutableState<Boolean>,
    private val isSubmitting: androidx.compose.runtime.MutableState<Boolean>,
    private val code: androidx.compose.runtime.MutableState<String>,
    private val newPassword: androidx.compose.runtime.MutableState<String>,
    private val confirmNewPassword: androidx.compose.runtime.MutableState<String>,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // Any step value other than 1 falls through to the reset path.
        if (step.value == 1) {
            if (email.value.isBlank()) {
                infoMessage.value = errEnterEmail
                isSuccess.value = false
                return
            }
            // The busy flag is raised before the call and cleared only by the callback; the return
            // keeps step 1 out of reset validation.
            isSubmitting.value = true
            onSubmitEmail(email.value.trim(), SubmitResultHandler(isSubmitting, infoMessage, isSuccess, step))
            return
        }

        // isBlank also rejects whitespace-only input, e.g. a code of three spaces.
        if (code.value.isBlank() || newPassword.value.isBlank()) {
            infoMessage.value = errEnterCodePassword
            isSuccess.value = false
            return
        }

        // The passwords are compared untrimmed, so "abc " and "abc" count as a mismatch.
        if (newPassword.value != confirmNewPassword.value) {
            infoMessage.value = errMismatch
            isSuccess.value = false
            return
        }

        isSubmitting.value = true
        onSubmitReset(
            email.value.trim(),
            code.value.trim(),
            newPassword.value,
            SubmitResultDismissHandler(onDismiss, isSubmitting, infoMessage, isSuccess)
        )
    }
}
