/*
 * Stores each edit in the confirmation state that SubmitAction compares with the new password.
 */
package com.caltavel.ui

internal class ConfirmNewPasswordChangeHandler(
    private val confirmNewPassword: androidx.compose.runtime.MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        confirmNewPassword.value = value
    }
}
