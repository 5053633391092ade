/*
 * Checks the stores on the device, using Robolectric's application context. TokenManager keeps a
 * token that a new instance reads back. FavoriteTradeRepository saves trades to
 * "favorite_trades.json" in filesDir and reads them back in a new instance. It also keeps an
 * unreadable file as it is instead of writing over it.
 */
package com.caltavel.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File

@RunWith(AndroidJUnit4::class)
class LocalStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun tokenManagerKeepsReturnsAndClearsTheToken() {
        val tokens = TokenManager(context)
        assertEquals("", tokens.getToken())
        tokens.saveToken("abc")
        // A new instance sees the saved token, so it is stored, not only held in the object.
        assertEquals("abc", TokenManager(context).getToken())
        tokens.clear()
        assertEquals("", tokens.getToken())
    }

    @Test
    fun favoriteTradeRepositoryAddsListsFindsAndRemoves() {
        val repo = FavoriteTradeRepository(context)
        val trade = repo.addFavoriteTrade("BTCUSDT", "LONG", "LONG", 100.0, 105.0, 110.0, 95.0)
        assertEquals(listOf(trade), FavoriteTradeRepository(context).getAll())
        assertTrue(repo.isFavorite("BTCUSDT", "LONG"))
        assertFalse(repo.isFavorite("BTCUSDT", "SHORT"))
        repo.removeFavoriteTrade(trade.id)
        assertTrue(repo.getAll().isEmpty())
    }

    @Test
    fun favoriteTradeRepositorySurvivesAMissingOrBrokenFile() {
        val file = File(context.filesDir, "favorite_trades.json")
        file.delete()
        // A missing file reads as an empty list instead of failing.
        assertTrue(FavoriteTradeRepository(context).getAll().isEmpty())
        val repo = FavoriteTradeRepository(context)
        repo.addFavoriteTrade("ETHUSDT", "SHORT", "SHORT", null, null, null, null)
        val saved = file.readText()
        // Dropping the last character leaves JSON that can't be parsed.
        file.writeText(saved.dropLast(1))
        assertTrue(repo.getAll().isEmpty())
        // A file that can't be read is kept as it is: adding or removing fails rather than overwrite it.
        assertThrows(Exception::class.java) { repo.addFavoriteTrade("BTCUSDT", "LONG", "LONG", null, null, null, null) }
        assertThrows(Exception::class.java) { repo.removeFavoriteTrade(1) }
        file.writeText(saved)
        // Putting the content back makes the trade readable again, which shows the failed add and
        // remove left the file untouched.
        assertEquals("ETHUSDT", repo.getAll().single().coin)
    }
}
