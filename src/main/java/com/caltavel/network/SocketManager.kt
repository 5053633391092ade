/*
 * Keeps one Socket.IO connection to the server given to connect, and re-opens it when it drops.
 * Recovery comes from three sources: the library's own retry, a main-thread watchdog that runs
 * every 90 seconds, and a network callback that fires when the network returns. The watchdog and
 * the network callback both go through reconnectIfNeeded. The socket event handlers maintain the
 * shared isConnected flag, while lastBaseUrl and lastUserId let a dropped or cleared socket be
 * rebuilt and the user room be rejoined. The on* listener methods attach to whatever socket exists
 * at the moment they are called, so they must follow connect.
 */
package com.caltavel.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONObject

/**
 * The context is used only to look up the connectivity service.
 */
class SocketManager(private val context: Context) {

    private val TAG = "SocketManager"

    private var socket: Socket? = null
    /**
     * Only one callback is held, so a later setOnConnectedListener replaces the earlier one. It
     * runs after every connect event, including each automatic reconnect.
     */
    private var onConnectedCallback: (() -> Unit)? = null

    /**
     * Socket event threads write this flag, while the watchdog and outside callers read it, so it
     * is volatile.
     */
    @Volatile
    private var isConnected = false

    // ============================================================
    // WATCHDOG: Socket düşerse 90s içinde otomatik yeniden bağlan.
    // ============================================================
    private var lastBaseUrl: String? = null
    /**
     * Bound to the main looper, so the watchdog body always runs on the main thread.
     */
    private val watchdogHandler = Handler(Looper.getMainLooper())
    /**
     * Stops repeated connect calls from posting the runnable more than once.
     */
    private var watchdogRunning = false
    // Reconnect sonrasi oda katilimi icin userId de sakla
    @Volatile private var lastUserId: Int? = null
    private val watchdogRunnable = object : Runnable {
        override fun run() {
            reconnectIfNeeded()
            // The runnable re-posts itself after every run, so it keeps repeating until
            // stopWatchdog removes it. reconnectIfNeeded catches its own exceptions, so a failure
            // does not break this chain.
            watchdogHandler.postDelayed(this, WATCHDOG_INTERVAL_MS)
        }
    }

    /**
     * The callback is read when the event fires, so it may be set before or after connect.
     */
    fun setOnConnectedListener(callback: (() -> Unit)) {
        onConnectedCallback = callback
    }

    // ============================================================
    // Ag dinleyicisi: ag tekrar mevcut olunca watchdog'u beklemeden
    // hemen reconnect denenir.
    // ============================================================
    private var connectivityManager: ConnectivityManager? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    private fun startNetworkWatcher() {
        // connect can be called many times, and this guard keeps a single callback registered.
        if (networkCallback != null) return
        try {
            connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            val cb = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    Log.d(TAG, "🌐 [NETWORK] Ağ tekrar müsait - anında reconnect deneniyor.")
                    // reconnectIfNeeded returns at once when already connected, so a burst of
                    // availability events costs only that check.
                    reconnectIfNeeded()
                }
            }
            connectivityManager?.registerNetworkCallback(request, cb)
            networkCallback = cb
        } catch (e: Exception) {
            Log.e(TAG, "❌ [NETWORK] Ağ dinleyicisi kurulamadı: ${e.message}")
        }
    }

    private fun stopNetworkWatcher() {
        try {
            networkCallback?.let { connectivityManager?.unregisterNetworkCallback(it) }
        } catch (e: Exception) {
            // Zaten cozulmus olabilir; sorun degil.
        }
        // The field is cleared even when unregistering throws, so a later connect can register
        // again.
        networkCallback = null
    }

    fun connect(baseUrl: String) {
        try {
            lastBaseUrl = baseUrl
            // These options make the library retry without limit, backing off between 1 and 10
            // seconds. The watchdog and network watcher are a second layer on top of that.
            val options = IO.Options().apply {
                reconnection = true
                reconnectionAttempts = Int.MAX_VALUE // asla vazgecme
                reconnectionDelay = 1000             // 1s
                reconnectionDelayMax = 10000         // max bekleme 10s
                timeout = 8000                       // baglanti timeout 8s
            }
            // An earlier socket is closed first, so it keeps no connection or handlers alive.
            socket?.disconnect()
            // Listeners added through the on* methods before this line stay on the old instance,
            // so callers must register them again after each connect.
            socket = IO.socket(baseUrl, options)

            // Fires on the first connect and on every reconnect the library makes.
            socket?.on(Socket.EVENT_CONNECT) {
                isConnected = true
                Log.d(TAG, "🟢 WebSocket bağlandı!")
                // Reconnect sonrasi oda katilimini otomatik gonder.
                lastUserId?.let { uid ->
                    val data = JSONObject().apply { put("user_id", uid) }
                    socket?.emit("join_user_room", data)
                    Log.d(TAG, "📡 Reconnect sonrasi oda yeniden katilim gonderildi: user=$uid")
                }
                // Socket events arrive on a library thread, and posting here lets the callback
                // touch main-thread state.
                Handler(Looper.getMainLooper()).post {
                    onConnectedCallback?.invoke()
                }
            }

            // Only clears the flag. Retrying is left to the library options and the watchdog.
            socket?.on(Socket.EVENT_DISCONNECT) {
                isConnected = false
                Log.d(TAG, "🔴 WebSocket bağlantısı kesildi!")
            }

            socket?.on(Socket.EVENT_CONNECT_ERROR) { err ->
                Log.e(TAG, "❌ WebSocket bağlantı hatası: ${err.getOrNull(0)}")
            }

            // Connecting is asynchronous, so isConnected stays false until EVENT_CONNECT fires.
            socket?.connect()
            // Watchdog ve ag dinleyicisini baslat.
            startWatchdog()
            startNetworkWatcher()
        } catch (e: Exception) {
            Log.e(TAG, "❌ WebSocket bağlatılamadı: ${e.message}")
        }
    }

    /**
     * The watchdog and network watcher stop before the socket is dropped, so neither can rebuild
     * it from lastBaseUrl during teardown. lastBaseUrl and lastUserId are kept.
     */
    fun disconnect() {
        stopWatchdog()
        stopNetworkWatcher()
        socket?.disconnect()
        socket = null
        isConnected = false
    }

    fun isSocketConnected(): Boolean = isConnected

    /**
     * Socket düşmüşse (isConnected=false) yeniden bağlanmayı dener.
     * Watchdog tarafından 90 saniyede bir otomatik çağrılır.
     */
    fun reconnectIfNeeded() {
        // When connected, nothing is done.
        if (isConnected) return
        Log.d(TAG, "🔄 [WATCHDOG] Socket bağlı değil, yeniden bağlanılıyor...")
        try {
            // An existing socket is reused and keeps its listeners. If there is none, for example
            // after disconnect(), connect builds a new one from lastBaseUrl and restarts both
            // watchers. If connect was never called, nothing happens.
            if (socket != null) {
                socket?.connect()
            } else {
                lastBaseUrl?.let { connect(it) }
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ [WATCHDOG] Yeniden bağlanma hatası: ${e.message}")
        }
    }

    private fun startWatchdog() {
        // Returns if already running.
        if (watchdogRunning) return
        watchdogRunning = true
        watchdogHandler.postDelayed(watchdogRunnable, WATCHDOG_INTERVAL_MS)
    }

    private fun stopWatchdog() {
        watchdogRunning = false
        watchdogHandler.removeCallbacks(watchdogRunnable)
    }

    // Kullanicinin odasina katilma istegi; bagli degilse yalnizca userId saklanir.
    fun joinUserRoom(userId: Int) {
        // userId'yi hatirla; reconnect sonrasi otomatik yeniden katilim icin.
        lastUserId = userId
        // When offline, the id is only stored, and the EVENT_CONNECT handler sends it on the next
        // connect.
        if (isConnected) {
            val data = JSONObject().apply { put("user_id", userId) }
            socket?.emit("join_user_room", data)
            Log.d(TAG, "📡 Private room join request sent for user: $userId")
        }
    }

    // "signal_alarm": message_en bossa null, full_data caller'a aynen gecirilir.
    fun onSignalAlarm(callback: (coin: String, signal: String, message: String, messageEn: String?, fullData: JSONObject?, confluence: Int, ts: Double) -> Unit) {
        // Does nothing while socket is null. Each call adds another listener, so calling it twice
        // makes every alarm reach both callbacks.
        socket?.on("signal_alarm") { args ->
            try {
                // A missing first argument or one that is not a JSONObject throws here, so the
                // alarm is logged and dropped.
                val data = args[0] as JSONObject
                val coin = data.getString("coin")
                val signal = data.getString("signal")
                val message = data.getString("message")
                // An absent, empty or all-whitespace message_en becomes null.
                val messageEn = data.optString("message_en", "").ifBlank { null }
                val fullData = data.optJSONObject("full_data")
                // A missing confluence gives 0, and a missing ts gives 0.0.
                val confluence = data.optInt("confluence", 0)
                val ts = data.optDouble("ts", 0.0)
                callback(coin, signal, message, messageEn, fullData, confluence, ts)
            } catch (e: Exception) {
                Log.e(TAG, "❌ Alarm parse hatası: ${e.message}")
            }
        }
    }

    // "trade_update": payload JSONObject olarak caller'a iletilir.
    fun onTradeUpdate(callback: (JSONObject) -> Unit) {
        // The payload is passed on without reading any field.
        socket?.on("trade_update") { args ->
            try {
                val data = args[0] as JSONObject
                callback(data)
            } catch (e: Exception) {
                Log.e(TAG, "❌ trade_update parse hatası: ${e.message}")
            }
        }
    }

    fun onAiQuestion(callback: (question: String) -> Unit) {
        socket?.on("ai_question") { args ->
            try {
                val data = args[0] as JSONObject
                // If question is missing, getString throws and the callback is skipped.
                val question = data.getString("question")
                callback(question)
            } catch (e: Exception) {
                Log.e(TAG, "❌ ai_question parse hatası: ${e.message}")
            }
        }
    }

    // ============ KANAL DOKUNMA ALARMI ============
    fun onChannelTouchAlarm(callback: (coin: String, direction: String, entry: Double, stop: Double, target: Double) -> Unit) {
        socket?.on("channel_touch_alarm") { args ->
            try {
                val data = args[0] as JSONObject
                // All five fields are required, so one missing field drops the whole alarm.
                val coin = data.getString("coin")
                val direction = data.getString("direction")
                val entry = data.getDouble("entry")
                val stop = data.getDouble("stop")
                val target = data.getDouble("target")
                callback(coin, direction, entry, stop, target)
            } catch (e: Exception) {
                Log.e(TAG, "❌ channel_touch_alarm parse hatası: ${e.message}")
            }
        }
    }

    // ============================================================
    // ⚡ AGRESIF AL/SAT v2 SİNYALİ
    // ============================================================
    fun onAgresifV2Alarm(
        callback: (coin: String, direction: String, entry: Double,
                   tp1: Double, tp2: Double, stop: Double) -> Unit
    ) {
        socket?.on("agresif_v2_alarm") { args ->
            try {
                val data = args[0] as JSONObject
                // As with the channel touch alarm, every field is required and read through
                // getString or getDouble.
                val coin = data.getString("coin")
                val direction = data.getString("direction")
                val entry = data.getDouble("entry")
                val tp1 = data.getDouble("tp1")
                val tp2 = data.getDouble("tp2")
                val stop = data.getDouble("stop")
                Log.d(TAG, "📡 [AGRESIF-V2] SOKET SINYALI ALINDI: $coin $direction entry=$entry tp1=$tp1 tp2=$tp2 stop=$stop")
                callback(coin, direction, entry, tp1, tp2, stop)
            } catch (e: Exception) {
                Log.e(TAG, "❌ agresif_v2_alarm parse hatası: ${e.message}")
            }
        }
    }

    // ============================================================
    // 🎣 LIKIDITE AVI SİNYALİ
    // long_zone / short_zone null olabilir; yuzdeler varsayilanlarla okunur.
    // ============================================================
    fun onLiquidityHuntAlarm(
        callback: (coin: String, longZone: Double?, shortZone: Double?,
                   stopPct: Double, tp1Pct: Double, tp2Pct: Double) -> Unit
    ) {
        socket?.on("liquidity_hunt_alarm") { args ->
            try {
                val data = args[0] as JSONObject
                val coin = data.getString("coin")
                // isNull is true both for a missing key and for a JSON null, and either gives
                // null. A value that is present but not numeric passes the check, and optDouble
                // then returns NaN.
                val longZone = if (data.isNull("long_zone")) null else data.optDouble("long_zone")
                val shortZone = if (data.isNull("short_zone")) null else data.optDouble("short_zone")
                // Missing percentages fall back to 4.0, 2.5 and 5.0.
                val stopPct = data.optDouble("stop_pct", 4.0)
                val tp1Pct = data.optDouble("tp1_pct", 2.5)
                val tp2Pct = data.optDouble("tp2_pct", 5.0)
                Log.d(TAG, "🎣 [LIQUIDITY HUNT] SOKET SİNYALİ ALINDI: $coin LONG=$longZone SHORT=$shortZone")
                callback(coin, longZone, shortZone, stopPct, tp1Pct, tp2Pct)
            } catch (e: Exception) {
                Log.e(TAG, "❌ liquidity_hunt_alarm parse hatası: ${e.message}")
            }
        }
    }

    companion object {
        /**
         * Both the first watchdog run and every later one wait this long.
         */
        private const val WATCHDOG_INTERVAL_MS = 90_000L  // 90 saniye
    }
}
