/*
 * Every field is a nullable String whose default is placeholder text, so omitted arguments get
 * that text while an explicit null stays null.
 */
package com.caltavel

data class MarketData(
    val open_interest: String? = "Veri yok",
    val funding_rate: String? = "%0.0000",
    val orderbook: String? = "Veri yok",
    val volume_24h: String? = "Veri yok",
    val high: String? = "0.0",
    val low: String? = "0.0"
)
