package com.caltavel.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.runtime.State

import com.caltavel.R

/** Opens an e-mail draft to support with the user name in the subject. */
internal class SendContactEmailAction(
    private val context: Context,
    private val userName: State<String?>
) : () -> Unit {
    override fun invoke() {
        // SENDTO with mailto data offers the draft only to apps that handle mailto links.
        val i = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("mailto:support@mail.example")
            // A null name becomes an empty string, so the subject format always gets its argument.
            putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.settings_contact_email_subject, userName.value ?: ""))
        }
        context.startActivity(i)
    }
}
