package com.caltavel

// 모델: 분석 응답 데이터
data class AnalysisResponse(
    val success: Boolean,
val coin: String? = null,
    val data: AnalysisData? = null,
    val error: String? = null,
    val remaining_coins: Int? = null,
    val used: Int? = null,
    val limit: Int? = null,
    val mexc_link: String? = null,
    val bitget_link: String? = null,
    val mexc_code: String? = null,
    val bitget_code: String? = null
)
