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
import com.google.android.gms.common.api.ApiException
import com.google.firebase.auth.FirebaseAuth

class MainActivity : ComponentActivity() {

    private lateinit var mainViewModel: CoinViewModel
    private lateinit var socketManager: SocketManager
    private lateinit var notificationHelper: NotificationHelper

    // Google giriş Activity sonucunu işleyen launcher
    val googleSignInLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->

            if (result.resultCode == RESULT_OK) {
                val data = result.data
                if (data != null) {
                    try {
                        val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                        // getResult throws ApiException when sign-in failed, which is handled by
                        // the catch below.
                        val account = task.getResult(ApiException::class.java)

                        // Firebase credential üret
                        val idToken = account.idToken
                        // Only the ID token is used. The access token argument is null.
                        val credential =
                            com.google.firebase.auth.GoogleAuthProvider.getCredential(
                                idToken,
                                null
                            )

                        Toast.makeText(
                            this,
                            getString(R.string.main_google_connecting),
                            Toast.LENGTH_SHORT
                        ).show()

                        FirebaseAuth.getInstance().signInWithCredential(credential)
                            .addOnCompleteListener { task ->
                                if (task.isSuccessful) {
                                    // When a field is missing, the fallbacks are the user fallback
                                    // string for the name and empty strings for email and
                                    // googleId.
                                    val user = FirebaseAuth.getInstance().currentUser
                                    mainViewModel.googleLoginToApi(
                                        name = user?.displayName ?: getString(R.string.common_user_fallback),
                                        email = user?.email ?: "",
                                        googleId = user?.uid ?: ""
                                    )
                                } else {
                                    Toast.makeText(
                                        this,
                                        getString(R.string.main_firebase_error, task.exception?.message),
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            }

                    } catch (e: ApiException) {
                        Log.e("MainActivity", "Google Sign In Failed", e)
                        Toast.makeText(
                            this,
                            getString(R.string.main_google_signin_error, e.statusCode),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            } else {
                // Any result code other than RESULT_OK is reported as a cancelled login. RESULT_OK
                // with null data does nothing.
                Toast.makeText(this, getString(R.string.main_login_cancelled), Toast.LENGTH_SHORT).show()
            }
        }

    /**
     * Activity'nin Context'ini seçili dille sarar.
     */
    override fun attachBaseContext(newBase: android.content.Context) {
        // This runs before onCreate, so every getString call in the activity resolves against the
        // wrapped locale.
        super.attachBaseContext(com.caltavel.utils.LocaleHelper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // ViewModel'i başlat
        mainViewModel = ViewModelProvider(this).get(CoinViewModel::class.java)
        notificationHelper = NotificationHelper(this)
        socketManager = SocketManager(this)

        // The backend address comes from the caltavel.backend setting (see ApiClient).
        val baseUrl = com.caltavel.api.ApiClient.BACKEND_URL
        socketManager.connect(baseUrl)

        // 🔔 Sinyal alarmı dinleyicisi
        socketManager.onSignalAlarm { coin, signal, message, messageEn, fullData, confluence, timestamp ->
            mainViewModel.processIncomingSignal(coin, signal, message, messageEn, fullData, confluence, timestamp) { c, s, msg, title, confluenceLevel ->
                runOnUiThread {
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
            Log.d("MainActivity", "📡 [FAZ4] trade_update: ${data.optString("coin")} ${data.optString("event")} " +
                    "(trade_id=${data.optInt("trade_id", -1)})")
            // The payload is only logged, and the view model just refreshes. optInt logs -1 when
            // trade_id is absent.
            mainViewModel.onTradeUpdatePushed()
        }

        // 🧠 Gelen AI soruları kullanıcıya sadece bildirim olarak gösterilir.
        socketManager.onAiQuestion { question ->
            Log.d("MainActivity", "🧠 [AI QUESTION] Soru geldi: $question")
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
            Log.d("MainActivity", "📡 [RECONNECT] Socket (yeniden) bağlandı - işlem listesi tazeleniyor.")
            // The same refresh as trade_update runs here, and then signals missed while
            // disconnected are fetched and shown.
            mainViewModel.onTradeUpdatePushed()
            // 🛡️ Uygulama kapalıyken kaçırılan sinyalleri sunucudan tekrar al
            mainViewModel.catchUpMissedSignals { c, s, msg, title, confluenceLevel ->
                runOnUiThread { notificationHelper.showSignalAlarm(c, s, msg, title, confluenceLevel) }
            }
        }

        // ─── 🔔 Android 13+ bildirim izni iste ──────────────────────────────
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(
                    this, android.Manifest.permission.POST_NOTIFICATIONS
                ) != android.content.pm.PackageManager.PERMISSION_GRANTED
            ) {
                // Registering here is allowed because onCreate runs before the activity is
                // STARTED. The granted or denied result is ignored.
                val requester = registerForActivityResult(
                    androidx.activity.result.contract.ActivityResultContracts.RequestPermission()
                ) { /* Sonuç önemli değil — sessizce devam et */ }
                requester.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        // ─── 🛡️ Otomatik mod KeepAlive servisini başlat ──────────────
        startAutoModeKeepAliveService()

        // ─── 🔋 Pil Optimizasyonundan Muaf Tut ──────────────────────
        requestBatteryOptimizationExemptionIfNeeded()

        // İlk olarak gelen Intent'leri işle
        handleIntent(intent)

        // getIntent() is the same object handleIntent already processed, so the composable
        // receives it without the open_tab and coin extras.
        setContent {
            CryptoLiveTheme {
                CryptoLiveAIApp(
                    viewModel = mainViewModel,
                    socketManager = socketManager,
                    intent = getIntent()
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Uygulama arka plandan dönünce socket kopmuş olabilir.
        if (::socketManager.isInitialized) {
            socketManager.reconnectIfNeeded()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Activity zaten açıkken gelen yeni Intent'leri işle
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        if (intent == null) return

        // A value of -1 means no tab was requested. The coin may be null and is passed on as is.
        val openTab = intent.getIntExtra("open_tab", -1)
        val coin = intent.getStringExtra("coin")

        if (openTab != -1) {
            Log.d("MainActivity", "📬 Intent Received: Tab=$openTab, Coin=$coin")
            mainViewModel.navigateToTab(openTab, coin)
            
            // Intent'i temizle ki tekrar tekrar işlenmesin
            intent.removeExtra("open_tab")
            intent.removeExtra("coin")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (::socketManager.isInitialized) {
            socketManager.disconnect()
        }
        // onDestroy also runs on configuration changes such as rotation, so the service is stopped
        // here and started again by the new instance's onCreate.
        stopService(Intent(this, com.caltavel.service.AutoModeKeepAliveService::class.java))
    }

    private fun startAutoModeKeepAliveService() {
        try {
            val intent = Intent(this, com.caltavel.service.AutoModeKeepAliveService::class.java)
            // Any exception while starting the service is only logged, and onCreate continues.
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
            val prefs = getSharedPreferences("crypto_prefs", MODE_PRIVATE)
            // Bir kez sor, tekrar rahatsız etme
            if (prefs.getBoolean("BATTERY_OPT_ASKED", false)) return

            val pm = getSystemService(android.content.Context.POWER_SERVICE) as? android.os.PowerManager
            // If PowerManager cannot be obtained, the app is treated as not exempt and the request
            // dialog is opened.
            val isIgnored = pm?.isIgnoringBatteryOptimizations(packageName) ?: false

            if (!isIgnored) {
                val intent = Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                    data = android.net.Uri.parse("package:$packageName")
                }
                startActivity(intent)
            }
            // The flag is written whether or not the dialog was shown, so the request happens at
            // most once per install. If an exception is thrown first, the flag stays unset and the
            // request is tried again on the next launch.
            prefs.edit().putBoolean("BATTERY_OPT_ASKED", true).apply()
        } catch (e: Exception) {
            android.util.Log.e("MainActivity", "❌ Pil optimizasyonu isteği gösterilemedi: ${e.message}")
        }
    }
}
