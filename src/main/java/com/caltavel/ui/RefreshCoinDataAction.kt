/*
 * Invokes the optional refresh action; a null action does nothing.
 */
package com.caltavel.ui

internal fun refreshCoinData(onRefreshCoinData: (() -> Unit)?) {
    onRefreshCoinData?.invoke()
}
