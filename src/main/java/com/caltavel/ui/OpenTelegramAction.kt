package com.caltavel.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens the Telegram channel in a browser or the Telegram app. */
internal class OpenTelegramAction(private val context: Context) : () -> Unit {
    override fun invoke() {
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_support"))
        // startActivity throws ActivityNotFoundException if nothing can open the link.
        context.startActivity(browserIntent)
    }
}
