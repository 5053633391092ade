// Stand-in for the app's backend and the exchange's market data, running on this machine: one
// Jetty server on 127.0.0.1 serves the REST routes of Backend (api/... and fapi/v1/...) and the
// Socket.IO events that SocketManager listens to, on one port.
package com.caltavel.stub

import com.caltavel.RecentAlarmItem
import com.google.gson.Gson
import io.socket.engineio.server.EngineIoServer
import io.socket.engineio.server.EngineIoWebSocket
import io.socket.engineio.server.utils.ParseQS
import io.socket.socketio.server.SocketIoNamespace
import io.socket.socketio.server.SocketIoServer
import io.socket.socketio.server.SocketIoSocket
import jakarta.servlet.http.HttpServlet
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import org.eclipse.jetty.ee10.servlet.ServletContextHandler
import org.eclipse.jetty.ee10.servlet.ServletHolder
import org.eclipse.jetty.ee10.websocket.server.config.JettyWebSocketServletContainerInitializer
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.websocket.api.Callback
import org.eclipse.jetty.websocket.api.Session
import org.json.JSONObject
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class StubServer(port: Int = 0) : AutoCloseable {

    private val gson = Gson()
    val market = Market()
    val backend = Backend(market, { baseUrl }) { userId, event, payload -> emit(userId, event, JSONObject(payload)) }

    /** User ids whose socket joined its room, in order; lets a test wait until the join reached the server. */
    val joins = LinkedBlockingQueue<Int>()

    private val engineIo = EngineIoServer()
    private val io: SocketIoNamespace = SocketIoServer(engineIo).namespace("/")
    private val jetty = Server(InetSocketAddress("127.0.0.1", port))

    init {
        io.on("connection") { args ->
            val socket = args[0] as SocketIoSocket
            socket.on("join_user_room") { a ->
                val userId = (a[0] as JSONObject).getInt("user_id")
                socket.joinRoom("user_$userId")
                joins.add(userId)
            }
        }
        val ctx = ServletContextHandler("/")
        ctx.addServlet(ServletHolder(object : HttpServlet() {
            override fun service(req: HttpServletRequest, resp: HttpServletResponse) = engineIo.handleRequest(req, resp)
        }).apply { isAsyncSupported = true }, "/socket.io/*")
        ctx.addServlet(ServletHolder(object : HttpServlet() {
            override fun service(req: HttpServletRequest, resp: HttpServletResponse) {
                val headers = req.headerNames.toList().associate { it.lowercase() to req.getHeader(it) }
                val query = req.parameterMap.mapValues { it.value.first() }
                val reply = backend.handle(Call(req.method, req.requestURI.removePrefix("/"), query, headers, req.reader.readText()))
                resp.status = reply.status
                resp.contentType = "application/json; charset=utf-8"
                resp.writer.write(gson.toJson(reply.body))
            }
        }), "/")
        JettyWebSocketServletContainerInitializer.configure(ctx) { _, container ->
            container.addMapping("/socket.io/*") { _, _ -> JettyEngineIoWebSocket(engineIo) }
        }
        jetty.handler = ctx
        jetty.start()
    }

    val port: Int get() = (jetty.connectors[0] as ServerConnector).localPort

    /** Base URL for both the backend and the market data, ending in "/". */
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    // ── pushed events (each to the room "user_<id>") ─────────────────────

    fun emit(userId: Int, event: String, payload: JSONObject) = io.broadcast("user_$userId", event, payload)

    /** Waits until the socket of [userId] has joined its room. */
    fun awaitJoin(userId: Int, timeoutMs: Long = 5000): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            val left = end - System.currentTimeMillis()
            if (left <= 0) return false
            if (joins.poll(left, TimeUnit.MILLISECONDS) == userId) return true
        }
    }

    /** Pushes a signal alarm and keeps it for api/signal-alarms/recent. */
    fun pushSignalAlarm(userId: Int, coin: String, signal: String, message: String, messageEn: String? = null,
                        confluence: Int = 0, fullData: JSONObject? = null, ts: Double = System.currentTimeMillis() / 1000.0) {
        backend.recordAlarm(userId, RecentAlarmItem(coin, signal, message, messageEn, confluence, ts))
        emit(userId, "signal_alarm", JSONObject().put("coin", coin).put("signal", signal).put("message", message)
            .put("message_en", messageEn).put("full_data", fullData).put("confluence", confluence).put("ts", ts))
    }

    fun pushChannelTouchAlarm(userId: Int, coin: String, direction: String, entry: Double, stop: Double, target: Double) =
        emit(userId, "channel_touch_alarm", JSONObject().put("coin", coin).put("direction", direction)
            .put("entry", entry).put("stop", stop).put("target", target))

    fun pushAgresifV2Alarm(userId: Int, coin: String, direction: String, entry: Double, tp1: Double, tp2: Double, stop: Double) =
        emit(userId, "agresif_v2_alarm", JSONObject().put("coin", coin).put("direction", direction)
            .put("entry", entry).put("tp1", tp1).put("tp2", tp2).put("stop", stop))

    fun pushLiquidityHuntAlarm(userId: Int, coin: String, longZone: Double?, shortZone: Double?,
                               stopPct: Double = 4.0, tp1Pct: Double = 2.5, tp2Pct: Double = 5.0) =
        emit(userId, "liquidity_hunt_alarm", JSONObject().put("coin", coin).put("long_zone", longZone ?: JSONObject.NULL)
            .put("short_zone", shortZone ?: JSONObject.NULL).put("stop_pct", stopPct).put("tp1_pct", tp1Pct).put("tp2_pct", tp2Pct))

    fun pushTradeUpdate(userId: Int, tradeId: Int, coin: String, event: String) =
        emit(userId, "trade_update", JSONObject().put("trade_id", tradeId).put("coin", coin).put("event", event))

    fun pushAiQuestion(userId: Int, question: String) = emit(userId, "ai_question", JSONObject().put("question", question))

    // ── state a run or a test may read or set ────────────────────────────

    /** Changes an account's plan ("free" is where every account starts). */
    fun setPlan(userId: Int, plan: String) = synchronized(backend) { backend.accounts.getValue(userId).plan = plan }

    /** The reset code that api/forgot-password "sent" to this email, or null. */
    fun resetCode(email: String): String? = synchronized(backend) { backend.accounts.values.firstOrNull { it.email.equals(email, true) }?.resetCode }

    fun account(userId: Int): Account = backend.accounts.getValue(userId)

    fun addCloseConfirmation(userId: Int, direction: String, message: String): Int = backend.addCloseConfirmation(userId, direction, message)

    override fun close() {
        engineIo.shutdown()
        jetty.stop()
    }

    companion object {
        @Volatile private var shared: StubServer? = null

        /**
         * One server for the run, started on the first call. Every call points the system properties
         * caltavel.backend and caltavel.market at it, which ApiClient reads when first used; so call
         * this before ApiClient is touched. Robolectric's sandbox loads its own copy of this class,
         * so it gets its own server and its own ApiClient.
         */
        @JvmStatic @Synchronized
        fun shared(): StubServer = (shared ?: StubServer().also { shared = it }).also {
            System.setProperty("caltavel.backend", it.baseUrl)
            System.setProperty("caltavel.market", it.baseUrl)
        }
    }
}

/** Public, so that Jetty can call it: bridges a Jetty 12 websocket session to engine.io-server. */
class JettyEngineIoWebSocket(private val server: EngineIoServer) : EngineIoWebSocket(), Session.Listener.AutoDemanding {
    @Volatile private var session: Session? = null
    private var query: Map<String, String> = emptyMap()
    private var headers: Map<String, List<String>> = emptyMap()

    override fun onWebSocketOpen(s: Session) {
        session = s
        query = ParseQS.decode(s.upgradeRequest.queryString)
        headers = s.upgradeRequest.headers
        server.handleWebSocket(this)
    }
    override fun onWebSocketText(message: String) { emit("message", message) }
    override fun onWebSocketBinary(payload: ByteBuffer, callback: Callback) {
        val bytes = ByteArray(payload.remaining()).also { payload.get(it) }
        callback.succeed()
        emit("message", bytes)
    }
    override fun onWebSocketClose(statusCode: Int, reason: String?) { session = null; emit("close") }
    override fun onWebSocketError(cause: Throwable) { emit("error", "write error", cause.message ?: cause.toString()) }

    override fun getQuery() = query
    override fun getConnectionHeaders() = headers
    override fun write(message: String) { session?.sendText(message, Callback.NOOP) }
    override fun write(message: ByteArray) { session?.sendBinary(ByteBuffer.wrap(message), Callback.NOOP) }
    override fun close() { session?.close() }
}
