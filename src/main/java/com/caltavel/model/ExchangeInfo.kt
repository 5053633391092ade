package com.caltavel.model

/**
 * fapi/v1/exchangeInfo, reduced to the symbol list.
 */
data class ExchangeInfo(
    val symbols: List<SymbolInfo> = emptyList()
)

data class SymbolInfo(
    val symbol: String,
    val status: String
)
