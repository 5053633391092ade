/*
 * Hosts a Compose app for crypto signal analysis and its trade tracking. MainActivity creates one
 * CoinViewModel, a SocketManager and a NotificationHelper, and it routes socket push events
 * (signal alarms, trade updates, AI questions and reconnects) into that view model. The activity
 * also feeds Google sign-in results through Firebase into the backend login and turns "open_tab"
 * intent extras into tab navigation. CryptoLiveAIApp collects the view model's state flows and
 * uses selectedTab to choose which tab composable to show, with dialogs layered over it for
 * alarms, plan limits and pending trade closes. The view model must be assigned in onCreate before
 * the socket listeners, handleIntent or setContent use it.
 */
package com.caltavel

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import com.caltavel.network.SocketManager
import com.caltavel.utils.NotificationHelper
import com.caltavel.viewmodel.CoinViewModel
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.firebase.auth.FirebaseAuth
import android.app.Activity
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.caltavel.ui.BottomNavigationBar
import com.caltavel.ui.ChartOverlay
import com.caltavel.ui.FavoritesScreen
import com.caltavel.ui.LimitReachedDialog
import com.caltavel.ui.SettingsScreen
import com.caltavel.ui.SignalAlarmDialog
import com.caltavel.ui.SignalScreen
import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import com.caltavel.ui.AnalysisDetailPanel
import com.caltavel.ui.AnalysisDetailPanelCardContent
import com.caltavel.ui.AnalysisDetailTrendContent
import com.caltavel.ui.AnalysisDetailWhaleContent
import com.caltavel.ui.IndicatorPanel
import com.caltavel.ui.OpenTelegramAction
import com.caltavel.ui.SendContactEmailAction
import com.caltavel.ui.TradePlanPanel
import com.caltavel.ui.TradeStatsPanel
import com.caltavel.utils.LocaleHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The activity owns the socket and notification helper for its whole lifetime: onCreate builds and
 * connects them, onResume reconnects the socket if needed, and onDestroy disconnects it and stops
 * the keep-alive service.
 */
class MainActivity : ComponentActivity() {

    /**
     * Assigned first thing in onCreate; every socket callback, handleIntent and the composable
     * tree read this same instance, so pushed events and the UI share one state.
     */
    private lateinit var mainViewModel: CoinViewModel
    /**
     * Created in onCreate; onResume and onDestroy check isInitialized before touching it.
     */
    private lateinit var socketManager: SocketManager
    private lateinit var notificationHelper: NotificationHelper

    // Google giriş Activity sonucunu işleyen launcher
    val googleSignInLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->

            if (result.resultCode == RESULT_OK) {
                // With RESULT_OK but no result intent, nothing happens: no toast, no login.
                val data = result.data
                if (data != null) {
                    try {
                        // getResult throws ApiException when Google sign-in failed; the catch
                        // below shows that exception's status code in a toast.
                        val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                        val account = task.getResult(ApiException::class.java)

                        // Firebase credential üret
                        val idToken = account.idToken
                        // Builds a Firebase credential from the Google ID token alone, with no
                        // access token.
                        val credential =
                            com.google.firebase.auth.GoogleAuthProvider.getCredential(
                                idToken,
                                null
                            )

                        // Shown right away, before the asynchronous Firebase sign-in below
                        // finishes.
                        Toast.makeText(
                            this,
                            getString(R.string.main_google_connecting),
                            Toast.LENGTH_SHORT
                        ).show()

                        // The listener's `task` shadows the Google task above; here it is the
                        // Firebase auth result.
                        FirebaseAuth.getInstance().signInWithCredential(credential)
                            .addOnCompleteListener { task ->
                                if (task.isSuccessful) {
                                    // After Firebase succeeds, the backend login gets the Firebase
                                    // user's name, email and uid. A missing name falls back to the
                                    // localized fallback string, and a missing email or uid is
                                    // sent as an empty string.
                                    val user = FirebaseAuth.getInstance().currentUser
                                    mainViewModel.googleLoginToApi(
                                        name = user?.displayName ?: getString(R.string.common_user_fallback),
                                        email = user?.email ?: "",
                                        googleId = user?.uid ?: ""
                                    )
                                } else {
                                    // A Firebase failure shows its exception message in a long
                                    // toast, and the backend login is not attempted.
                                    Toast.makeText(
                                        this,
                                        getString(R.string.main_firebase_error, task.exception?.message),
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            }

                    } catch (e: ApiException) {
                        // Only ApiException is caught here; any other exception thrown in this
                        // block is not handled in this method.
                        Log.e("MainActivity", "Google Sign In Failed", e)
                        Toast.makeText(
                            this,
                            getString(R.string.main_google_signin_error, e.statusCode),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            } else {
                // Any result code other than RESULT_OK, for example after the user backs out of
                // the account picker, is reported as a cancelled login.
                Toast.makeText(this, getString(R.string.main_login_cancelled), Toast.LENGTH_SHORT).show()
            }
        }

    /**
     * Activity'nin Context'ini seçili dille sarar.
     */
    override fun attachBaseContext(newBase: android.content.Context) {
        // Every resource lookup through this activity goes through the context that
        // LocalLocaleHelper.wrap returns, so strings follow that language from the first onCreate
        // on.
        super.attachBaseContext(com.caltavel.utils.LocaleHelper.wrap(newBase))
    }

    /**
     * The order matters: the view model is assigned first, the socket then connects and gets its
     * listeners, permissions and services are started, the launch intent is handled, and only then
     * is the UI set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // ViewModel'i başlat
        mainViewModel = ViewModelProvider(this).get(CoinViewModel::class.java)
        // Both helpers take this activity as their context and live as long as it does.
        notificationHelper = NotificationHelper(this)
        socketManager = SocketManager(this)

        // The backend address comes from the caltavel.backend setting (see ApiClient).
        val baseUrl = com.caltavel.api.ApiClient.BACKEND_URL
        // The socket connects before the listeners below are attached.
        socketManager.connect(baseUrl)

        // 🔔 Sinyal alarmı dinleyicisi
        socketManager.onSignalAlarm { coin, signal, message, messageEn, fullData, confluence, timestamp ->
            mainViewModel.processIncomingSignal(coin, signal, message, messageEn, fullData, confluence, timestamp) { c, s, msg, title, confluenceLevel ->
                runOnUiThread {
                    // The view model calls back with the notification's coin, signal, text, title
                    // and confluence level; the call may arrive off the main thread, so the
                    // notification is posted through runOnUiThread.
                    notificationHelper.showSignalAlarm(c, s, msg, title, confluenceLevel)
                }
            }
        }

        // 📉 Dinamik Kanal (Channel Touch) Sinyal Dinleyicisi
        socketManager.onChannelTouchAlarm { coin, direction, entry, stop, target ->
            mainViewModel.processChannelTouchAlarm(coin, direction, entry, stop, target)
        }

        // onAgresifV2Alarm 6-parametreli (confidence yok).
        socketManager.onAgresifV2Alarm { coin, direction, entry, tp1, tp2, stop ->
            mainViewModel.processAgresifV2Alarm(coin, direction, entry, tp1, tp2, stop)
        }

        // 🎯 LIQUIDITY HUNT ALARM
        socketManager.onLiquidityHuntAlarm { coin, longZone, shortZone, stopPct, tp1Pct, tp2Pct ->
            mainViewModel.processLiquidityHuntAlarm(coin, longZone, shortZone, stopPct, tp1Pct, tp2Pct)
        }

        // 📡 trade_update olayını dinle ve ViewModel'e bildir
        socketManager.onTradeUpdate { data ->
            Log.d("MainActivity", "📡 trade_update: ${data.optString("coin")} ${data.optString("event")} " +
                    "(trade_id=${data.optInt("trade_id", -1)})")
            // The payload is only logged (trade_id shows -1 when absent); the view model is told
            // only that trades changed, and it reloads them itself.
            mainViewModel.onTradeUpdatePushed()
        }

        // 🧠 Gelen AI soruları kullanıcıya sadece bildirim olarak gösterilir.
        socketManager.onAiQuestion { question ->
            Log.d("MainActivity", "🧠 [AI QUESTION] Soru geldi: $question")
            // Each AI question becomes a system notification with a fixed Turkish title; it is not
            // stored in the view model.
            runOnUiThread {
                com.caltavel.service.AlarmNotificationService.sendTradeNotification(
                    context = this,
                    title = "🧠 AI Öğrenme Sorusu",
                    message = question
                )
            }
        }

        // 📡 Socket (yeniden) bağlandığında işlem listesini tazele
        socketManager.setOnConnectedListener {
            // Runs on the first connect and on every reconnect, so the trade list is refreshed
            // each time the socket comes back.
            Log.d("MainActivity", "📡 [RECONNECT] Socket (yeniden) bağlandı - işlem listesi tazeleniyor.")
            // On each connect, signals missed while disconnected are fetched and shown through the
            // same notification path as live alarms.
            mainViewModel.onTradeUpdatePushed()
            // 🛡️ Uygulama kapalıyken kaçırılan sinyalleri sunucudan tekrar al
            mainViewModel.catchUpMissedSignals { c, s, msg, title, confluenceLevel ->
                runOnUiThread { notificationHelper.showSignalAlarm(c, s, msg, title, confluenceLevel) }
            }
        }

        // ─── 🔔 Android 13+ bildirim izni iste ──────────────────────────────
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33 on; older versions skip
            // the request.
            if (androidx.core.content.ContextCompat.checkSelfPermission(
                    this, android.Manifest.permission.POST_NOTIFICATIONS
                ) != android.content.pm.PackageManager.PERMISSION_GRANTED
            ) {
                // Registering a result launcher is allowed here because the activity has not
                // reached STARTED yet; the answer is ignored, and a denial only means no
                // notifications.
                val requester = registerForActivityResult(
                    androidx.activity.result.contract.ActivityResultContracts.RequestPermission()
                ) { /* Sonuç önemli değil — sessizce devam et */ }
                // Asked on each onCreate while the permission is still not granted.
                requester.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        // ─── 🛡️ Otomatik mod KeepAlive servisini başlat ──────────────
        startAutoModeKeepAliveService()

        // ─── 🔋 Pil Optimizasyonundan Muaf Tut ──────────────────────
        requestBatteryOptimizationExemptionIfNeeded()

        // İlk olarak gelen Intent'leri işle
        handleIntent(intent)

        // The content gets getIntent() as it is at creation; later intents arrive through
        // onNewIntent and navigate through the view model instead.
        setContent {
            CryptoLiveTheme {
                // The same view model instance is passed in, so the composables see what the
                // socket callbacks write.
                CryptoLiveAIApp(
                    viewModel = mainViewModel,
                    socketManager = socketManager,
                    intent = getIntent()
                )
            }
        }
    }

    /**
     * Coming back from the background may find the socket dropped; reconnectIfNeeded is asked to
     * restore it.
     */
    override fun onResume() {
        super.onResume()
        // Uygulama arka plandan dönünce socket kopmuş olabilir.
        if (::socketManager.isInitialized) {
            // The check only guards against onResume running with no SocketManager assigned.
            socketManager.reconnectIfNeeded()
        }
    }

    /**
     * With the activity already open, a notification tap lands here instead of in onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Activity zaten açıkken gelen yeni Intent'leri işle
        setIntent(intent)
        // setIntent runs first, so getIntent() returns this intent from here on.
        handleIntent(intent)
    }

    /**
     * Turns notification extras into navigation. For example, open_tab=3 with coin "BTC" calls
     * navigateToTab(3, "BTC"); without open_tab the extras are left alone.
     */
    private fun handleIntent(intent: Intent?) {
        if (intent == null) return

        // -1 means no tab was requested; coin may be null and is passed on as is.
        val openTab = intent.getIntExtra("open_tab", -1)
        val coin = intent.getStringExtra("coin")

        if (openTab != -1) {
            Log.d("MainActivity", "📬 Intent Received: Tab=$openTab, Coin=$coin")
            // handleIntent runs from onCreate after mainViewModel is assigned, so the view model
            // is ready here.
            mainViewModel.navigateToTab(openTab, coin)
            
            // Intent'i temizle ki tekrar tekrar işlenmesin
            intent.removeExtra("open_tab")
            // Removing both extras makes a later handleIntent call on the same Intent object do
            // nothing, so the jump happens only once.
            intent.removeExtra("coin")
        }
    }

    /**
     * onDestroy also runs when the activity is recreated; the next onCreate then connects again
     * and restarts the service.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (::socketManager.isInitialized) {
            socketManager.disconnect()
        }
        // The keep-alive service is stopped with the activity, so it runs only while MainActivity
        // exists.
        stopService(Intent(this, com.caltavel.service.AutoModeKeepAliveService::class.java))
    }

    /**
     * Starts AutoModeKeepAliveService as a foreground service; if the start throws, the error is
     * logged and the app goes on without it.
     */
    private fun startAutoModeKeepAliveService() {
        try {
            val intent = Intent(this, com.caltavel.service.AutoModeKeepAliveService::class.java)
            androidx.core.content.ContextCompat.startForegroundService(this, intent)
        } catch (e: Exception) {
            android.util.Log.e("MainActivity", "❌ KeepAlive servisi başlatılamadı: ${e.message}")
        }
    }

    /**
     * 🔋 Pil optimizasyonundan muaf tutulup tutulmadığını kontrol et.
     * Eğer muaf değilse sistem dialog'u göster.
     */
    private fun requestBatteryOptimizationExemptionIfNeeded() {
        try {
            // The "BATTERY_OPT_ASKED" flag in "crypto_prefs" makes this a one-time prompt per
            // install.
            val prefs = getSharedPreferences("crypto_prefs", MODE_PRIVATE)
            // Bir kez sor, tekrar rahatsız etme
            if (prefs.getBoolean("BATTERY_OPT_ASKED", false)) return

            // If POWER_SERVICE does not give a PowerManager, the app is treated as not exempt and
            // the system dialog is shown.
            val pm = getSystemService(android.content.Context.POWER_SERVICE) as? android.os.PowerManager
            val isIgnored = pm?.isIgnoringBatteryOptimizations(packageName) ?: false

            if (!isIgnored) {
                val intent = Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                    // The "package:" URI aims the system request at this app's own package.
                    data = android.net.Uri.parse("package:$packageName")
                }
                startActivity(intent)
            }
            // The flag is written after startActivity, so it is set even when the user declines.
            // If startActivity throws, the catch skips this line and the prompt comes back on the
            // next launch.
            prefs.edit().putBoolean("BATTERY_OPT_ASKED", true).apply()
        } catch (e: Exception) {
            android.util.Log.e("MainActivity", "❌ Pil optimizasyonu isteği gösterilemedi: ${e.message}")
        }
    }
}


/**
 * A shared palette that the screens use directly; CryptoLiveTheme does not map these onto
 * MaterialTheme.
 */
val BgColor     = Color(0xFF080808)
val PanelColor  = Color(0xFF121212)
val CardColor   = Color(0xFF1A1A2E)
val BorderColor = Color(0xFF29294A)
val Green       = Color(0xFF00FF66)
val Red         = Color(0xFFFF3333)
val Yellow      = Color(0xFFFFD700)
val Cyan        = Color(0xFF00E5FF)
val Gray        = Color(0xFFAAAAAA)
val WhiteColor  = Color(0xFFFFFFFF)
val background  = Color(0xFF1E1E2C)

// The screens read the colours above under these names as well. @JvmName keeps their JVM names
// apart from the getters of the colours themselves.
@get:JvmName("greenAlias") val green get() = Green
/**
 * Each alias returns the same Color value as its capitalized property, so both spellings give
 * identical results.
 */
@get:JvmName("redAlias") val red get() = Red
@get:JvmName("yellowAlias") val yellow get() = Yellow
@get:JvmName("cyanAlias") val cyan get() = Cyan
@get:JvmName("grayAlias") val gray get() = Gray
@get:JvmName("panelColorAlias") val panelColor get() = PanelColor
/**
 * The property BgColor already compiles to a JVM getter named getBgColor, so this function needs
 * another JVM name to compile; the same holds for each get… function below.
 */
@JvmName("bgColorOf") fun getBgColor() = BgColor
@JvmName("panelColorOf") fun getPanelColor() = PanelColor
@JvmName("greenOf") fun getGreen() = Green
@JvmName("redOf") fun getRed() = Red
@JvmName("yellowOf") fun getYellow() = Yellow
@JvmName("cyanOf") fun getCyan() = Cyan
@JvmName("grayOf") fun getGray() = Gray
@JvmName("whiteColorOf") fun getWhiteColor() = WhiteColor


/**
 * Root composable: it collects the view model's flows, works out derived state, shows the tab
 * chosen by selectedTab in a Scaffold with the bottom bar, and layers the alarm, limit and
 * close-confirmation dialogs on top. The default viewModel() is used only when no instance is
 * passed; socketManager may be null, and then the user room is never joined.
 */
@Composable
fun CryptoLiveAIApp(
    viewModel: CoinViewModel = viewModel(),
    socketManager: SocketManager? = null,
    intent: Intent? = null
) {
    val context = LocalContext.current
    // Each collectAsState recomposes the tree when its flow emits, so these locals always show the
    // latest view model state.
    val coinList by viewModel.coins.collectAsState()
    val analysisData by viewModel.analysisData.collectAsState()
    val selectedCoin by viewModel.selectedCoin.collectAsState()
    val error by viewModel.error.collectAsState()
    val tradeStats by viewModel.realTradeStats.collectAsState()
    val isTradeFavorite by viewModel.isTradeFavorite.collectAsState()
    val isCoinStarred by viewModel.isCoinStarred.collectAsState()
    val isCoinBlocked by viewModel.isCoinBlocked.collectAsState()
    val favoriteTrades by viewModel.favoriteTrades.collectAsState()
    val alarmMessage by viewModel.alarmMessage.collectAsState()
    val alarmCoin by viewModel.alarmCoin.collectAsState()
    val loggedIn by viewModel.loggedIn.collectAsState()
    val userId by viewModel.userId.collectAsState()
    val alarmHistory by viewModel.alarmHistory.collectAsState()
    val alarmTriggered by viewModel.alarmTriggered.collectAsState()
    val coinBalance by viewModel.coinBalance.collectAsState()
    val coinHistory by viewModel.coinHistory.collectAsState()
    val currentPrice by viewModel.currentPrice.collectAsState()
    val favoriteCoins by viewModel.favoriteCoins.collectAsState()
    val onlyFavoriteAlarms by viewModel.onlyFavoriteAlarms.collectAsState()
    val notificationsMuted by viewModel.notificationsMuted.collectAsState()

    // Açık veya yarı kapanmış işlemi olan coinler (büyük harfle)
    val activeTradeCoins = remember(favoriteTrades) {
        // Example: trades BTC/ACTIVE, eth/CLOSED and sol/HALF_CLOSED give {"BTC", "SOL"}. remember
        // keyed on favoriteTrades recomputes this only when the list changes.
        favoriteTrades
            .filter { it.status == "ACTIVE" || it.status == "OPEN" || it.status == "HALF_CLOSED" }
            .map { it.coin.uppercase() }
            .toSet()
    }

    val exchangeConnected by viewModel.exchangeConnected.collectAsState()
    val exchangeBalance by viewModel.exchangeBalance.collectAsState()
    val exchangeBalanceLoading by viewModel.exchangeBalanceLoading.collectAsState()
    val isAutoModeEnabled by viewModel.isAutoModeEnabled.collectAsState()
    val autoRiskProfile by viewModel.autoRiskProfile.collectAsState()
    val activeAutoCount by viewModel.activeAutoCount.collectAsState()
    val selectedTab by viewModel.selectedTab.collectAsState()

    // Joins the user's socket room once loggedIn is true and userId is positive; keying on both
    // makes a change of user join again.
    LaunchedEffect(loggedIn, userId) {
        if (loggedIn && userId > 0) {
            socketManager?.joinUserRoom(userId)
        }
    }

    // Loads balance, favorite trades and favorite coins each time loggedIn turns true, and also on
    // the first composition if it is already true.
    LaunchedEffect(loggedIn) {
        if (loggedIn) {
            viewModel.loadCoinBalance()
            viewModel.loadFavoriteTrades()
            viewModel.loadFavoriteCoins()
        }
    }

    // Geri tuşu: ana sekmede değilse ana sekmeye dön, değilse uygulamayı kapat
    BackHandler {
        // Back goes to the main tab (0) from any other tab; on tab 0 it finishes the activity.
        if (selectedTab != 0) {
            viewModel.navigateToTab(0)
        } else {
            (context as? Activity)?.finish()
        }
    }

    // Resolved here because the share lambda runs outside composition and cannot call
    // stringResource.
    val shareChooserTitle = stringResource(R.string.common_share)
    // "WAIT" and 50/50 are shown until analysis data arrives.
    var finalSignal by remember { mutableStateOf("WAIT") }
    var longPercent by remember { mutableIntStateOf(50) }
    var shortPercent by remember { mutableIntStateOf(50) }

    // Copies the signal into local state. For example, FINAL_LONG 67.8 becomes 67, because toInt
    // truncates. When analysisData becomes null, the previous values stay.
    LaunchedEffect(analysisData) {
        analysisData?.let { data ->
            finalSignal = data.signal?.FINAL_SIGNAL ?: "WAIT"
            longPercent = (data.signal?.FINAL_LONG ?: 50.0).toInt()
            shortPercent = (data.signal?.FINAL_SHORT ?: 50.0).toInt()
        }
    }

    Scaffold(
        bottomBar = {
            BottomNavigationBar(selectedTab, { viewModel.navigateToTab(it) }, coinBalance)
        },
        containerColor = BgColor
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize()
        ) {
            // Tab indices: 0 main, 1 analysis, 2 favorites (login needed), 3 signals, 4 settings;
            // any other value shows an empty box.
            when (selectedTab) {
                0 -> MainTabContent(
                    viewModel,
                    selectedCoin,
                    finalSignal,
                    longPercent,
                    shortPercent,
                    coinList,
                    currentPrice,
                    analysisData,
                    error,
                    isTradeFavorite,
                    isCoinStarred,
                    tradeStats,
                    loggedIn,
                    isCoinBlocked
                )
                1 -> AnalysisTabContent(
                    viewModel,
                    selectedCoin,
                    finalSignal,
                    longPercent,
                    shortPercent,
                    coinList,
                    currentPrice,
                    analysisData,
                    isCoinStarred,
                    isTradeFavorite,
                    isCoinBlocked
                )
                2 -> if (loggedIn) {
                    // The arguments are positional, so their order must match FavoritesScreen's
                    // parameter list exactly.
                    FavoritesScreen(
                        favoriteTrades,
                        { viewModel.removeFavoriteTrade(it) },
                        { viewModel.closeTrade(it) },
                        { viewModel.halfCloseTrade(it) },
                        { viewModel.selectCoin(it) },
                        { viewModel.loadFavoriteTrades() },
                        { viewModel.loadExchangeBalance() },
                        {
                            // The favorites dialog hands over the whole form; the outcome is shown
                            // as a toast.
                            viewModel.connectExchange(it.exchange, it.api_key, it.api_secret, it.confirm_no_withdraw, it.api_passphrase ?: "") { _, message ->
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                            }
                        },
                        exchangeConnected,
                        exchangeBalance,
                        exchangeBalanceLoading,
                        isAutoModeEnabled,
                        autoRiskProfile,
                        activeAutoCount,
                        { viewModel.setAutoModeEnabled(it) },
                        { viewModel.setAutoRiskProfile(it) }
                    )
                } else {
                    // A logged-out user is sent to tab 4, where the settings screen offers Google
                    // login.
                    LoginPrompt { viewModel.navigateToTab(4) }
                }
                // activeTradeCoins is upper-case, so the signal screen has to compare coins in
                // that case.
                3 -> SignalScreen(
                    analysisData,
                    selectedCoin,
                    favoriteCoins,
                    activeTradeCoins,
                    onlyFavoriteAlarms,
                    notificationsMuted,
                    alarmMessage,
                    alarmCoin,
                    alarmTriggered,
                    alarmHistory,
                    onResetAlarm = { viewModel.resetAlarm() },
                    onClearAlarmHistory = { viewModel.clearAlarmHistory() },
                    onToggleAlarmFilter = { viewModel.toggleOnlyFavoriteAlarms() },
                    onToggleMute = { viewModel.toggleNotificationsMuted() },
                    onRefreshFavorites = { viewModel.loadFavoriteCoins() },
                    onCheckAlarm = { viewModel.checkFavoriteCoinsAlarm() },
                    // A chosen coin is shown on the main tab.
                    onCoinClick = { viewModel.selectCoin(it); viewModel.navigateToTab(0) },
                    onRemoveFavorite = { viewModel.toggleFavoriteCoin(it) },
                    onDeleteAlarmItem = { viewModel.removeAlarmHistoryItem(it) }
                )
                // The Google login lambda casts the context to MainActivity to reach its launcher,
                // so this screen relies on being hosted by that activity.
                4 -> SettingsScreen(
                    viewModel = viewModel,
                    coinBalance = coinBalance,
                    coinHistory = coinHistory,
                    referansKodu = viewModel.referansKodu,
                    onShareReferans = {
                        val shareIntent = Intent(Intent.ACTION_SEND).apply {
                            // The referral code is shared as plain text through the system
                            // chooser.
                            type = "text/plain"
                            putExtra(Intent.EXTRA_TEXT, viewModel.referansKodu)
                        }
                        context.startActivity(Intent.createChooser(shareIntent, shareChooserTitle))
                    },
                    onRefreshCoinData = { viewModel.loadCoinBalance(); viewModel.loadCoinHistory() },
                    onGoogleLoginClick = { (context as MainActivity).googleSignInLauncher.launch(GoogleSignIn.getClient(context, GoogleSignInOptions.DEFAULT_SIGN_IN).signInIntent) }
                )
                else -> {}
            }
        }
    }

    // The dialog shows only while both the trigger flag and a message are set; dismissing it calls
    // resetAlarm.
    if (alarmTriggered && alarmMessage != null) {
        SignalAlarmDialog(alarmMessage ?: "") { viewModel.resetAlarm() }
    }

    val limitReachedData by viewModel.limitReachedData.collectAsState()
    if (limitReachedData != null) {
        // A limit response with missing fields still shows: counts default to 0 and links and
        // codes to empty strings.
        val data = limitReachedData!!
        LimitReachedDialog(
            data.used ?: 0,
            data.limit ?: 0,
            data.mexc_link ?: "",
            data.bitget_link ?: "",
            data.mexc_code ?: "",
            data.bitget_code ?: "",
            { viewModel.dismissLimitDialog() },
            { viewModel.saveExchangeUid(it) },
            {
                // The support button opens a fixed web page with ACTION_VIEW.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.example/support"))
                context.startActivity(intent)
            }
        )
    }

    val pendingCloseConfirmation by viewModel.pendingCloseConfirmation.collectAsState()
    if (pendingCloseConfirmation != null) {
        val pcc = pendingCloseConfirmation!!
        // onDismissRequest does nothing, so tapping outside or pressing back cannot close this
        // dialog; the user has to confirm or cancel the pending close.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                Button(
                    onClick = { viewModel.confirmPendingClose() },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFEF4444))
                ) {
                    // Confirm uses a red button colour that is set only here, not taken from the
                    // shared palette.
                    Text(stringResource(android.R.string.ok))
                }
            },
            dismissButton = {
                OutlinedButton(onClick = { viewModel.cancelPendingClose() }) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.main_close_confirm_title, pcc.direction)) },
            text = { Text(pcc.message) }
        )
    }
}

/**
 * Centered prompt whose button only calls onLoginClick; the caller decides where to go.
 */
@Composable
fun LoginPrompt(onLoginClick: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Uses the shared Gray and Cyan palette values.
        Text(stringResource(R.string.main_login_required_title), color = Gray, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))
        Button(onClick = onLoginClick, colors = ButtonDefaults.buttonColors(containerColor = Cyan)) {
            Text(stringResource(R.string.login_button), color = Color.Black)
        }
    }
}

// ─── Ana İçerik ──────────────────────────────────────────────────────────────

@Composable
fun MainTabContent(
    viewModel: CoinViewModel,
    selectedCoin: String,
    finalSignal: String,
    longPercent: Int,
    shortPercent: Int,
    coinList: List<String>,
    currentPrice: String?,
    analysisData: AnalysisData?,
    error: String?,
    isTradeFavorite: Boolean,
    isCoinStarred: Boolean,
    tradeStats: TradeStatsResponse?,
    loggedIn: Boolean,
    isCoinBlocked: Boolean = false
) {
    // Main tab: a lazy list of header, optional error banner, indicators and trade plan, trade
    // stats and footer, in that order.
    val context = LocalContext.current
    val isAuto by viewModel.isAutoModeEnabled.collectAsState()
    val userPlan by viewModel.userPlan.collectAsState()
    var showAutoDialog by remember { mutableStateOf(false) }
    // Resolved here so that click lambdas inside the header, which run outside composition, can
    // use them.
    val pleaseLoginToast = stringResource(R.string.main_please_login_first)
    val shareChooserTitle = stringResource(R.string.common_share)
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The header gets the login state and the pre-resolved strings so that its actions can
        // check login and share.
        item {
            MainTabContentHeader(
                selectedCoin,
                finalSignal,
                longPercent,
                shortPercent,
                coinList,
                analysisData,
                isCoinStarred,
                isCoinBlocked,
                currentPrice,
                viewModel,
                loggedIn,
                context,
                pleaseLoginToast,
                shareChooserTitle,
                userPlan
            )
        }

        // Hata banner
        if (error != null) {
            // The banner item exists only while error is non-null, so item positions after it move
            // by one.
            item { ErrorBanner(error, viewModel) }
        }

        item {
            // Indicators and trade plan; currentPrice can be null before the first price arrives.
            MainTabContentBody(analysisData, selectedCoin, finalSignal, isTradeFavorite, currentPrice, viewModel)
        }

    // Gerçek İşlem İstatistikleri
    item { TradeStatsSection(tradeStats) }

    item {
            // Contact actions sit at the end of the list.
            MainTabContentFooter(viewModel)
    }
    }
}

// ─── Analiz İçerik ───────────────────────────────────────────────────────────

@Composable
fun AnalysisTabContent(
    viewModel: CoinViewModel,
    selectedCoin: String,
    finalSignal: String,
    longPercent: Int,
    shortPercent: Int,
    coinList: List<String>,
    currentPrice: String?,
    analysisData: AnalysisData?,
    isCoinStarred: Boolean,
    isTradeFavorite: Boolean,
    isCoinBlocked: Boolean = false
) {
    // Analysis tab: header, chart, tappable indicators, detail cards and trade stats; the chart
    // must stay item 1 because the indicator taps scroll to that index.
    val context = LocalContext.current
    val tradeStats by viewModel.realTradeStats.collectAsState()
    val userPlan by viewModel.userPlan.collectAsState()
    val shareChooserTitle = stringResource(R.string.common_share)
    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    // Keyed on selectedCoin, so changing coin resets the chart focus to none.
    var chartFocusRequest by remember(selectedCoin) { mutableStateOf<Pair<ChartOverlay, Int>?>(null) }
    // Not keyed, so the counter keeps rising across coins and each new request differs from the
    // last one.
    var focusCounter by remember { mutableStateOf(0) }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(8.dp),
        state = listState,
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        item {
            AnalysisHeader(
                selectedCoin,
                finalSignal,
                longPercent,
                shortPercent,
                coinList,
                analysisData,
                isCoinStarred,
                isCoinBlocked,
                currentPrice,
                viewModel,
                context,
                shareChooserTitle,
                userPlan
            )
        }

        item {
            // Gets the current focus request; null shows the chart with no layer forced on.
            AnalysisChart(selectedCoin, analysisData, chartFocusRequest)
        }

        item {
            // The last lambda stores the new focus request and the one before it updates the
            // counter; both write state owned by this composable.
            AnalysisFocus(analysisData, coroutineScope, focusCounter, chartFocusRequest, listState, { focusCounter = it }) { chartFocusRequest = it }
        }

        item {
            AnalysisDetails(analysisData)
        }

        // Gerçek işlem istatistikleri
        item {
            // The same stats panel as the main tab, read here straight from the view model.
            AnalysisTrades(tradeStats)
        }
    }

}

// ─── Tab Items ───────────────────────────────────────────────────────────────

/** Main tab body: the indicators, then the trade plan with its entry button. */
@Composable
fun MainTabContentBody(
    analysisData: AnalysisData?,
    selectedCoin: String,
    finalSignal: String,
    isTradeFavorite: Boolean,
    currentPrice: String?,
    viewModel: CoinViewModel
) {
    // The indicator panel gets no tap handler here, unlike the analysis tab.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        IndicatorPanel(analysisData?.analysis)
        TradePlanPanel(analysisData, selectedCoin, finalSignal, isTradeFavorite, currentPrice, viewModel)
    }
}

@Composable
fun TradeStatsSection(tradeStats: TradeStatsResponse?) {
    // A thin wrapper, so the main tab's list items each call a single composable.
    TradeStatsPanel(tradeStats)
}

/** Main tab footer: contact by e-mail and the Telegram channel. */
@Composable
fun MainTabContentFooter(viewModel: CoinViewModel) {
    // userName is passed as a State, so the e-mail action reads the value current at click time.
    val context = LocalContext.current
    val userName = viewModel.userName.collectAsState()
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The two buttons share the row evenly through weight(1f).
        OutlinedButton(onClick = SendContactEmailAction(context, userName), modifier = Modifier.weight(1f)) {
            Text(stringResource(R.string.footer_contact_email), color = Gray, fontSize = 11.sp)
        }
        OutlinedButton(onClick = OpenTelegramAction(context), modifier = Modifier.weight(1f)) {
            Text(stringResource(R.string.footer_telegram), color = Cyan, fontSize = 11.sp)
        }
    }
}

/** Analysis tab header: the main tab's header, with the login state read here. */
@Composable
fun LazyItemScope.AnalysisHeader(
    selectedCoin: String,
    finalSignal: String,
    longPercent: Int,
    shortPercent: Int,
    coinList: List<String>,
    analysisData: AnalysisData?,
    isCoinStarred: Boolean,
    isCoinBlocked: Boolean,
    currentPrice: String?,
    viewModel: CoinViewModel,
    context: Context,
    shareChooserTitle: String,
    userPlan: String?
) {
    // Reads loggedIn itself because AnalysisTabContent does not get it as a parameter.
    val loggedIn by viewModel.loggedIn.collectAsState()
    MainTabContentHeader(
        selectedCoin, finalSignal, longPercent, shortPercent, coinList, analysisData, isCoinStarred,
        isCoinBlocked, currentPrice, viewModel, loggedIn, context,
        stringResource(R.string.main_please_login_first), shareChooserTitle, userPlan
    )
}

/** The candle chart and the analysis report of the coin; focusRequest switches a chart layer on. */
@Composable
fun AnalysisChart(selectedCoin: String, analysisData: AnalysisData?, focusRequest: Pair<ChartOverlay, Int>?) {
    // focusRequest is forwarded unchanged to the detail panel.
    AnalysisDetailPanel(selectedCoin, analysisData, focusRequest)
}

/**
 * The indicators of the analysis tab. A tap on an indicator with a chart layer counts up, asks the
 * chart (item 1) to show that layer and scrolls to it; the count makes a repeated tap a new
 * request even when chartFocusRequest already names that layer.
 */
@Composable
fun AnalysisFocus(
    analysisData: AnalysisData?,
    coroutineScope: CoroutineScope,
    focusCounter: Int,
    chartFocusRequest: Pair<ChartOverlay, Int>?,
    listState: LazyListState,
    onFocusCounterChange: (Int) -> Unit,
    onChartFocusRequest: (Pair<ChartOverlay, Int>?) -> Unit
) {
    // Example: with focusCounter 2, a tap sets it to 3 and requests (overlay, 3). That Pair
    // differs from (overlay, 2), so the chart reacts even to the same layer, and the list then
    // animates to item 1.
    IndicatorPanel(analysisData?.analysis) { overlay ->
        val next = focusCounter + 1
        onFocusCounterChange(next)
        onChartFocusRequest(overlay to next)
        coroutineScope.launch { listState.animateScrollToItem(1) }
    }
}

/** The expert report, the terms and the whale flow, in the app's language. */
@Composable
fun AnalysisDetails(analysisData: AnalysisData?) {
    // Shows nothing until analysis data exists.
    if (analysisData == null) return
    val context = LocalContext.current
    // For "en", comment_en is used and falls back to comment when missing; every other language
    // uses comment.
    val comment = if (LocaleHelper.getLanguage(context) == "en") {
        analysisData.comment_en ?: analysisData.comment
    } else {
        analysisData.comment
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Card(colors = CardDefaults.cardColors(containerColor = PanelColor), modifier = Modifier.fillMaxWidth()) {
            // AnalysisDetailPanelCardContent returns a composable function, and the trailing ()
            // calls it inside the card.
            AnalysisDetailPanelCardContent(comment)()
        }
        Card(colors = CardDefaults.cardColors(containerColor = PanelColor), modifier = Modifier.fillMaxWidth()) {
            // A missing analysis map is passed as an empty map.
            AnalysisDetailTrendContent(analysisData.analysis ?: emptyMap(), comment)
        }
        Card(colors = CardDefaults.cardColors(containerColor = PanelColor), modifier = Modifier.fillMaxWidth()) {
            AnalysisDetailWhaleContent(comment)
        }
    }
}

@Composable
fun AnalysisTrades(tradeStats: TradeStatsResponse?) {
    // The same TradeStatsPanel as TradeStatsSection, used by the analysis tab.
    TradeStatsPanel(tradeStats)
}

// ─── Shared Composables ──────────────────────────────────────────────────────

@Composable
fun CryptoLiveTheme(content: @Composable () -> Unit) {
    // The stock dark Material scheme; the app's own colours come from the palette constants above,
    // not from this theme.
    MaterialTheme(
        colorScheme = darkColorScheme(),
        content = content
    )
}
