/*
 * E-mail submitter that always fails at once with a fixed message.
 */
package com.caltavel.ui

internal object UnavailableEmailSubmit : (String, (Boolean, String) -> Unit) -> Unit {
    override fun invoke(email: String, cb: (Boolean, String) -> Unit) {
        cb(false, "Kullanılamıyor")
    }
}
