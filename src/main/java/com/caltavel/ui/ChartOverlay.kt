/*
 * Enumerates the three chart overlay kinds: volume, EMA and CVD.
 */
package com.caltavel.ui

enum class ChartOverlay {
    VOLUME,
    EMA,
    CVD
}
