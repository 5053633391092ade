package com.caltavel.api

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit clients for the app's backend and the exchange's market data. The system properties
 * caltavel.backend and caltavel.market point them at another server (for example a local one).
 */
object ApiClient {

    val BACKEND_URL: String = System.getProperty("caltavel.backend") ?: "https://btcsatoshi-live-trade.com/"
    val MARKET_URL: String = System.getProperty("caltavel.market") ?: "https://fapi.binance.com/"

    val apiService: ApiService = Retrofit.Builder()
        .baseUrl(BACKEND_URL)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)

    val binanceApi: BinanceApi = Retrofit.Builder()
        .baseUrl(MARKET_URL)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(BinanceApi::class.java)
}
