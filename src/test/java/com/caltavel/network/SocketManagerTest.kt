/*
 * Connects a real SocketManager to the shared stub server and checks that each kind of pushed
 * event reaches its listener with its parsed fields. Listeners push tuples into a blocking queue
 * from the socket's threads. The test reads them in order with a timeout, so a dropped or
 * misrouted event shows up as a mismatch or a missing arrival. The order that matters is join the
 * room, connect, wait for the join and the connected callback, then push.
 */
package com.caltavel.network

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltavel.stub.StubServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(AndroidJUnit4::class)
class SocketManagerTest {

    private val server = StubServer.shared()
    private val manager = SocketManager(ApplicationProvider.getApplicationContext())
    /**
     * This queue is thread-safe, so socket callbacks can add to it while the test thread blocks on
     * it.
     */
    private val events = LinkedBlockingQueue<List<Any?>>()

    @After
    fun tearDown() = manager.disconnect()

    /**
     * Fails after five seconds without an event, so a lost push cannot hang the test.
     */
    private fun next(): List<Any?> = events.poll(5, TimeUnit.SECONDS) ?: error("no event arrived")

    @Test
    fun pushedEventsReachTheirListenersWithTheirFields() {
        val userId = 900001
        var connected = false
        // The room is remembered before connecting and joined once the socket is up.
        manager.joinUserRoom(userId)
        manager.connect(server.baseUrl)
        // The listener is set after connect and is still called, because the callback waits on the
        // main looper until the test idles it.
        manager.setOnConnectedListener { connected = true }
        manager.onSignalAlarm { coin, signal, message, messageEn, fullData, confluence, ts ->
            events.add(listOf("signal", coin, signal, message, messageEn, fullData?.getString("tf"), confluence, ts))
        }
        manager.onChannelTouchAlarm { coin, direction, entry, stop, target -> events.add(listOf("channel", coin, direction, entry, stop, target)) }
        manager.onAgresifV2Alarm { coin, direction, entry, tp1, tp2, stop -> events.add(listOf("agresif", coin, direction, entry, tp1, tp2, stop)) }
        manager.onLiquidityHuntAlarm { coin, long, short, stopPct, tp1Pct, tp2Pct -> events.add(listOf("hunt", coin, long, short, stopPct, tp1Pct, tp2Pct)) }
        manager.onTradeUpdate { events.add(listOf("trade", it.getInt("trade_id"), it.getString("event"))) }
        manager.onAiQuestion { events.add(listOf("ai", it)) }

        assertTrue(server.awaitJoin(userId))
        // The connected callback is posted to the main looper.
        repeat(50) { if (!connected) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } }
        assertTrue(manager.isSocketConnected() && connected)

        server.pushSignalAlarm(userId + 1, "DOGEUSDT", "LONG", "other room")
        server.pushSignalAlarm(userId, "BTCUSDT", "LONG", "Breakout", messageEn = "", confluence = 2,
            fullData = JSONObject().put("tf", "1h"), ts = 1_700_000_000.5)
        // The other room's push never arrives, so this is the first event. The empty English
        // message comes through as null.
        assertEquals(listOf("signal", "BTCUSDT", "LONG", "Breakout", null, "1h", 2, 1_700_000_000.5), next())
        server.pushChannelTouchAlarm(userId, "ETHUSDT", "SHORT", 3000.0, 3100.0, 2800.0)
        assertEquals(listOf("channel", "ETHUSDT", "SHORT", 3000.0, 3100.0, 2800.0), next())
        server.pushAgresifV2Alarm(userId, "SOLUSDT", "LONG", 150.0, 155.0, 160.0, 145.0)
        assertEquals(listOf("agresif", "SOLUSDT", "LONG", 150.0, 155.0, 160.0, 145.0), next())
        server.pushLiquidityHuntAlarm(userId, "XRPUSDT", null, 0.62, tp2Pct = 6.0)
        // The stop and TP1 percentages, not passed here, arrive as 4.0 and 2.5.
        assertEquals(listOf("hunt", "XRPUSDT", null, 0.62, 4.0, 2.5, 6.0), next())
        // A payload missing a required field is dropped, so the next event is the first to arrive.
        server.emit(userId, "channel_touch_alarm", JSONObject().put("coin", "ADAUSDT").put("direction", "LONG"))
        server.pushTradeUpdate(userId, 42, "BTCUSDT", "CLOSED_TP2")
        assertEquals(listOf("trade", 42, "CLOSED_TP2"), next())
        server.pushAiQuestion(userId, "Was the stop too tight?")
        assertEquals(listOf("ai", "Was the stop too tight?"), next())
        // Nothing is left over, so the malformed push and the other room's push were both dropped.
        assertTrue(events.isEmpty())

        // A second connect() closes the earlier socket, so a push reaches the new listener alone.
        manager.connect(server.baseUrl)
        manager.onTradeUpdate { events.add(listOf("trade", it.getInt("trade_id"), it.getString("event"))) }
        assertTrue(server.awaitJoin(userId))
        server.pushTradeUpdate(userId, 43, "ETHUSDT", "CLOSED_STOP")
        assertEquals(listOf("trade", 43, "CLOSED_STOP"), next())
        // No second copy arrives within a second, so the earlier socket's listener got nothing.
        assertNull(events.poll(1, TimeUnit.SECONDS))
    }
}
