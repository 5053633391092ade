package com.caltavel.data

import android.content.Context
import com.caltavel.FavoriteTrade
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File

/**
 * Keeps trades as one JSON array in the app's private files directory, and every call rereads the
 * whole file.
 */
class FavoriteTradeRepository(context: Context) {

    private val gson = Gson()
    private val file = File(context.filesDir, "favorite_trades.json")

    fun getAll(strict: Boolean = false): List<FavoriteTrade> {
        return try {
            if (!file.exists()) return emptyList()
            val json = file.readText()
            val type = object : TypeToken<List<FavoriteTrade>>() {}.type
            // Gson returns null for an empty file. That case, a missing file, and any read or
            // parse error all yield an empty list; with strict, as the writers read, an error is
            // thrown instead, so an unreadable file is never overwritten.
            gson.fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            if (strict) throw e
            emptyList()
        }
    }

    fun addFavoriteTrade(
        coin: String,
        signal: String,
        direction: String?,
        entry_price: Double?,
        tp1: Double?,
        tp2: Double?,
        stop_loss: Double?
    ): FavoriteTrade {
        // Taking millis modulo Int.MAX_VALUE makes the id fit in an Int.
        val newTrade = FavoriteTrade(
            id = (System.currentTimeMillis() % Int.MAX_VALUE).toInt(),
            coin = coin,
            signal = signal,
            direction = direction,
            entry_price = entry_price,
            tp1 = tp1,
            tp2 = tp2,
            stop_loss = stop_loss,
            created_at = System.currentTimeMillis().toString()
        )
        val list = getAll(strict = true).toMutableList()
        list.add(newTrade)
        save(list)
        return newTrade
    }

    fun removeFavoriteTrade(id: Int) {
        val list = getAll(strict = true).filter { it.id != id }
        save(list)
    }

    fun isFavorite(coin: String, signal: String): Boolean {
        return getAll().any { it.coin == coin && it.signal == signal }
    }

    private fun save(list: List<FavoriteTrade>) {
        val json = gson.toJson(list)
        // Overwrites the whole file with the given list.
        file.writeText(json)
    }
}
