/*
 * Tests small chart and settings rules without composing UI. It checks an alarm's conversion to a
 * swing marker and the interval table. It also checks the exchange form's submit click, built as a
 * SubmitClick from plain mutable states. The click validates the form in a fixed order, writes its
 * message and error flag into those states, and only then calls the submit function, whose
 * callback reports back.
 */
package com.caltavel.ui

import androidx.compose.runtime.mutableStateOf
import com.caltavel.AlarmHistoryItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ChartRulesTest {
    @Test
    fun swingMarkerKeepsTimestampAndDirection() {
        val alarm = AlarmHistoryItem("BTCUSDT", "msg", "SHORT", "12:00", confluenceLevel = 3, timestamp = 1_700_000_000_000L)
        assertEquals(SwingSignalMarker(1_700_000_000_000L, "SHORT"), alarm.toSwingSignalMarker())
    }

    @Test
    fun intervalsMapToApiValuesAndCandleLengths() {
        assertEquals(listOf("5m", "15m", "1h", "4h", "1d"), ChartInterval.values().map { it.apiValue })
        // 4 × 3,600 × 1,000 ms = 14,400,000.
        assertEquals(14_400_000L, ChartInterval.H4.millis)
        assertEquals(86_400_000L, ChartInterval.D1.millis)
    }

    @Test
    fun exchangeFormChecksKeysPassphraseAndCheckboxBeforeSubmitting() {
        val submitted = mutableListOf<List<Any>>()
        val exchange = mutableStateOf("bitget")
        val key = mutableStateOf(" k ")
        val secret = mutableStateOf("s")
        val passphrase = mutableStateOf("")
        val noWithdraw = mutableStateOf(false)
        val info = mutableStateOf<String?>(null)
        val ok = mutableStateOf(true)
        val submitting = mutableStateOf(false)
        // The three strings are the messages for a missing key or secret, a missing passphrase and
        // an unticked checkbox. The lambda stands in for submission and always answers false with
        // "denied".
        val click = SubmitClick(
            "required", "passphrase", "checkbox",
            { e, k, s, c, p, cb -> submitted.add(listOf(e, k, s, c, p)); cb(false, "denied") },
            key, secret, info, ok, exchange, passphrase, noWithdraw, submitting
        )
        // Key and secret are present, but bitget has an empty passphrase, so that check fails
        // first and nothing is submitted.
        click()
        assertEquals("passphrase", info.value)
        passphrase.value = "pp"
        click()
        assertEquals("checkbox", info.value)
        // ok is false, which marks the shown message as an error.
        assertFalse(ok.value)
        noWithdraw.value = true
        click()
        // The key goes out trimmed to "k", with the checkbox value true and the passphrase.
        assertEquals(listOf(listOf("bitget", "k", "s", true, "pp")), submitted)
        assertEquals("denied", info.value)
        // The failing callback puts its message into info and clears the submitting flag.
        assertFalse(submitting.value)
        // Other exchanges send no passphrase.
        exchange.value = "mexc"
        click()
        assertEquals(listOf("mexc", "k", "s", true, ""), submitted.last())
        // The trim is applied only to the value sent, so the key state keeps its spaces.
        assertTrue(key.value == " k ")
    }
}
