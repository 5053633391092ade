/*
 * Stores one auth token in private shared preferences; getToken yields an empty string when none
 * is saved, and clear erases every stored preference.
 */
package com.caltavel.data

import android.content.Context
import android.content.SharedPreferences

class TokenManager(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("btc_satoshi", Context.MODE_PRIVATE)

    fun saveToken(token: String) {
        prefs.edit().putString("token", token).apply()
    }

    fun getToken(): String = prefs.getString("token", "") ?: ""

    fun clear() {
        prefs.edit().clear().apply()
    }
}
