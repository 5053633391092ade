/*
 * Reset submitter that ignores its inputs and always fails synchronously with a fixed message.
 */
package com.caltavel.ui

internal object UnavailableResetSubmit : (String, String, String, (Boolean, String) -> Unit) -> Unit {
    override fun invoke(email: String, code: String, newPassword: String, cb: (Boolean, String) -> Unit) {
        cb(false, "Kullanılamıyor")
    }
}
