package com.caltavel.utils

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Applies the language saved in the "locale_prefs" file (key "language") to a Context. Without a
 * saved language the device language is used.
 */
object LocaleHelper {

    private const val PREFS = "locale_prefs"
    private const val KEY_LANGUAGE = "language"

    fun getLanguage(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LANGUAGE, null)
            ?: Locale.getDefault().language

    fun wrap(context: Context): Context {
        val config = Configuration(context.resources.configuration)
        config.setLocale(Locale(getLanguage(context)))
        return context.createConfigurationContext(config)
    }
}
