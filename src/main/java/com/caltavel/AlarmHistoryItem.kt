package com.caltavel

// 📦 모델: 알람 히스토리 아이템
data class AlarmHistoryItem(
    val coin: String,
    val message: String,
    val direction: String,
    val time: String,
    val isFavorite: Boolean = false,
    val confluenceLevel: Int = 0,
    val timestamp: Long = System.currentTimeMillis()
)
