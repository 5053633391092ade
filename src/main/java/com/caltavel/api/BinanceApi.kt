/*
 * Declares Retrofit calls to Binance Futures market-data paths. Unlike ApiService, these return
 * bodies directly, so a non-2xx status throws instead of yielding a Response.
 */
package com.caltavel.api

import com.caltavel.model.Coin
import com.caltavel.model.ExchangeInfo
import retrofit2.http.GET
import retrofit2.http.Query

interface BinanceApi {

    @GET("fapi/v1/ticker/price")
    suspend fun getPrices(): List<Coin>

    @GET("fapi/v1/exchangeInfo")
    suspend fun getExchangeInfo(): ExchangeInfo

    // Binance Futures kline endpoint
    @GET("fapi/v1/klines")
    suspend fun getKlines(
        @Query("symbol") symbol: String,
        @Query("interval") interval: String,
        @Query("limit") limit: Int = 100
    ): List<List<Any>>
}
