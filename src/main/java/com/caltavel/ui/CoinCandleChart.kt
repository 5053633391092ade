/*
 * Shows a coin's candlestick chart inside a card, with an interval picker, closable overlay chips
 * and optional volume, EMA and CVD panels. CoinCandleChart holds the selection and toggle state
 * and fetches 100 klines from the Binance API through ApiClient for the coin and interval. It also
 * picks the newest swing signals with confluenceLevel 3 or more from the view model's alarm
 * history. ChartPanels turns a shared zoom scale and pan index into one visible slice. It hands
 * that same slice and slot count to CandlestickCanvas, VolumeCanvas and CvdCanvas, so their slots
 * line up vertically. Each canvas reserves a right gutter for labels and maps values to Y through
 * priceY or valueY.
 */
package com.caltavel.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.caltavel.R
import com.caltavel.api.ApiClient
import com.caltavel.cyan
import com.caltavel.gray
import com.caltavel.green
import com.caltavel.model.Candle
import com.caltavel.model.calculateCvd
import com.caltavel.model.calculateEma
import com.caltavel.model.parseKlines
import com.caltavel.red
import com.caltavel.viewmodel.CoinViewModel
import com.caltavel.yellow
import java.util.Locale
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * 코인 상세 동적 차트.
 * 인터벌 선택 + 줌·팬 + 선택적 거래량 보조창 + EMA 오버레이(20/50/200) +
 * 누적 거래대금 델타(CVD) 보조창 + 스윙 신호 마커.
 * 차트 시간 범위 = 선택한 봉 개수 × 인터벌 → 긴 인터벌일수록 더 넓게 표시.
 */

/** EMA 오버레이별 색상 */
private val EmaColors = mapOf(20 to yellow, 50 to cyan, 200 to Color(0xFFEC4899))

/**
 * Entry composable. coin picks the symbol and resets the per-coin state. Only the first element of
 * focusOverlay is read here, to choose which panel to switch on at entry. viewModel supplies
 * alarmHistory.
 */
@Composable
fun CoinCandleChart(
    coin: String,
    /** 진입 시 자동으로 켜 줄 오버레이 (거래량/EMA/CVD). */
    focusOverlay: Pair<ChartOverlay, Int>? = null,
    viewModel: CoinViewModel = viewModel()
) {
    // Keyed on coin, so switching coins builds a new state that starts at ChartInterval.H1. The
    // state object itself, not just its value, is passed to the interval buttons.
    val selectedIntervalState = remember(coin) { mutableStateOf(ChartInterval.H1) }
    var selectedInterval by selectedIntervalState
    // Not keyed on coin, so the old candles stay until the fetch effect below replaces them. That
    // effect reruns on a coin change and sets isLoading first.
    var candles by remember { mutableStateOf<List<Candle>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var hasError by remember { mutableStateOf(false) }
    // 보조창/오버레이 표시 토글 — 코인이 바뀌면 새 인스턴스 처럼 초기화
    val showVolumeState = remember(coin) { mutableStateOf(false) }
    val showEmaState = remember(coin) { mutableStateOf(false) }
    val showCvdState = remember(coin) { mutableStateOf(false) }
    // The delegated vars are for reading and setting values here. The underlying state objects are
    // handed to the chip close actions.
    var showVolume by showVolumeState
    var showEma by showEmaState
    var showCvd by showCvdState
    // Collected as Compose state, so each new alarm history recomputes swingMarkers below.
    val alarmHistory by viewModel.alarmHistory.collectAsState()
    // 코인 페이지 차트 — 최근 3개 confluenceLevel>=3 신호만 마커로 표시
    val swingMarkers = remember(alarmHistory, coin) {
        // Example: five alarms for this coin at levels 3, 4, 2, 5 and 3. The level 2 alarm is
        // dropped, and of the other four only the three with the latest timestamps remain, newest
        // first.
        alarmHistory
            .asSequence()
            .filter { it.coin.equals(coin, ignoreCase = true) && it.confluenceLevel >= 3 && it.timestamp > 0 }
            .sortedByDescending { it.timestamp }
            .take(3)
            .map { it.toSwingSignalMarker() }
            .toList()
    }

    // 지표 패널에서 진입한 경우 해당 오버레이를 자동으로 켠다
    LaunchedEffect(focusOverlay) {
        // Only ever switches a panel on; a null focusOverlay leaves the toggles as they are. The
        // effect is keyed on focusOverlay alone, so it runs again only when that pair changes.
        when (focusOverlay?.first) {
            ChartOverlay.VOLUME -> showVolume = true
            ChartOverlay.EMA -> showEma = true
            ChartOverlay.CVD -> showCvd = true
            else -> Unit
        }
    }

    /** 인터벌 변경 시마다 캔들 재조회 — 반환된 OHLC+거래량을 실제 차트로 렌더 */
    LaunchedEffect(coin, selectedInterval) {
        // Both flags are reset first so the chart body shows the spinner while a new request runs,
        // instead of the previous interval's candles.
        isLoading = true
        hasError = false
        try {
            // The symbol is upper-cased because Binance symbols are upper-case. limit = 100 sets
            // how many candles ChartPanels divides into zoom slots.
            val raw = ApiClient.binanceApi.getKlines(
                symbol = coin.uppercase(),
                interval = selectedInterval.apiValue,
                limit = 100
            )
            val parsed = parseKlines(raw)
            candles = parsed
            // An empty parse result counts as an error, so the body shows the error text rather
            // than an empty canvas.
            hasError = parsed.isEmpty()
        } catch (e: Exception) {
            // Any exception from the request or the parsing ends in the error text. The previous
            // candles are kept but hidden, because hasError is checked before them in the when
            // below.
            hasError = true
        } finally {
            // Runs after both success and failure, so the spinner is always cleared.
            isLoading = false
        }
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF1E293B))
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // 인터벌 선택 줄 — 좁은 화면에서는 가로 스크롤, 좌측 정렬로 1h 등 짧은 라벨도 가려지지 않게.
            // fillMaxWidth 로 부모 폭 채우고 horizontalScroll 로 넘치는 chip 만 좌우 스크롤.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // One button per ChartInterval value, in declaration order. The selected button
                // gets a tinted background and cyan text.
                ChartInterval.values().forEach { interval ->
                    val selected = interval == selectedInterval
                    // onClick is whatever SelectIntervalAction returns for the shared state and
                    // this interval. Any change to selectedIntervalState restarts the fetch
                    // effect, which is keyed on selectedInterval.
                    TextButton(
                        onClick = SelectIntervalAction(selectedIntervalState, interval),
                        modifier = Modifier.height(32.dp),
                        colors = ButtonDefaults.textButtonColors(
                            containerColor = if (selected) cyan.copy(alpha = 0.15f) else Color.Transparent,
                            contentColor = if (selected) cyan else gray
                        )
                    ) {
                        IntervalLabel(interval = interval, selected = selected)
                    }
                }
            }

            // 켜진 오버레이 칩 줄 — 각 칩을 누르면 해당 보조창이 닫힌다.
            // 좁은 화면에서 칩이 한 줄을 넘기면 잘리지 않도록 좌측 정렬 + 가로 스크롤.
            if (showVolume || showEma || showCvd) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Chips appear in the fixed order EMA, volume, CVD, whatever order they were
                    // switched on in. Each close action gets its own state object.
                    if (showEma) ToggleChip(stringResource(R.string.adp_chart_ema), HideEmaAction(showEmaState))
                    if (showVolume) ToggleChip(stringResource(R.string.adp_chart_volume), HideVolumeAction(showVolumeState))
                    if (showCvd) ToggleChip(stringResource(R.string.adp_chart_cvd), HideCvdAction(showCvdState))
                }
            }

            // 차트 본문
            when {
                // Loading is checked before the error, so a new request after a failure shows the
                // spinner, not the old error.
                isLoading -> Box(
                    modifier = Modifier.fillMaxWidth().height(200.dp),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(28.dp), color = cyan)
                }
                // Uses the same 200dp height as the loading box and the price panel, so the card
                // keeps its height when moving between states.
                hasError || candles.isEmpty() -> Box(
                    modifier = Modifier.fillMaxWidth().height(200.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(stringResource(R.string.adp_chart_error), color = gray, fontSize = 13.sp)
                }
                else -> ChartPanels(
                    candles = candles,
                    showVolume = showVolume,
                    showEma = showEma,
                    showCvd = showCvd,
                    swingMarkers = swingMarkers,
                    intervalMillis = selectedInterval.millis
                )
            }
        }
    }
}

/**
 * 켜진 보조 창/오버레이를 닫기 위한 작은 토글 칩.
 * 부모 Row가 좌측 정렬이므로 자체 SpaceBetween/fillMaxWidth 불필요.
 */
@Composable
private fun ToggleChip(label: String, onClose: () -> Unit) {
    // Modifier order matters here: the background and the click area wrap the padding, so the
    // whole padded chip, label and ✕ together, is tappable.
    Row(
        modifier = Modifier
            .background(cyan.copy(alpha = 0.12f), RoundedCornerShape(6.dp))
            .clickable(onClick = onClose)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = cyan, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(4.dp))
        // A glyph only; closing is handled by the Row's clickable.
        Text("✕", color = cyan, fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 2.dp))
    }
}

/**
 * 차트 영역 컨테이너 — 좌우 핀치/드래그 줌·팬 핸들러를 가볍게 구현.
 * 가격·거래량·CVD 창이 같은 줌·팬 상태를 공유한다.
 */
@Composable
private fun ChartPanels(
    candles: List<Candle>,
    showVolume: Boolean,
    showEma: Boolean,
    showCvd: Boolean,
    swingMarkers: List<SwingSignalMarker> = emptyList(),
    intervalMillis: Long = 0L
) {
    // Scale is the total candle count divided by the visible count. At 2.0 the chart opens showing
    // half of the loaded candles.
    val defaultVisibleScale = 2.0f
    val scaleState = remember(candles) { mutableStateOf(defaultVisibleScale) }
    val scale by scaleState
    // Recomputed on every composition but read only once, inside the remember below, to seed the
    // pan position for a new candle list.
    val defaultVisibleCount = (candles.size / defaultVisibleScale)
        .roundToInt()
        .coerceIn(min(10, candles.size), candles.size)
    // Half the visible slots, and at least one, may stay empty to the right of the newest candle.
    val defaultRightBlank = (defaultVisibleCount / 2).coerceAtLeast(1)
    // Example: 100 candles give 50 visible slots and 25 blank ones. The initial pan is 100 − 50 +
    // 25 = 75, which puts the last candle halfway across the chart.
    val defaultInitialPanIndex = (candles.size - defaultVisibleCount + defaultRightBlank).toFloat().coerceAtLeast(0f)
    val panCandlesState = remember(candles) {
        mutableStateOf(defaultInitialPanIndex)
    }
    val panCandles by panCandlesState

    val totalCount = candles.size
    // The live count from the zoom scale, never below 10 (or the whole list when it is shorter)
    // and never above the total. Example: 100 candles at scale 4.0 give 25; at scale 20.0 they
    // give 5, which is raised to 10. With 5 candles the floor is 5, so every candle stays visible.
    val visibleCount = (totalCount / scale).roundToInt().coerceIn(min(10, totalCount), totalCount)
    val rightBlank = (visibleCount / 2).coerceAtLeast(1)
    // The largest allowed start: the pan may run past the last candle by rightBlank slots.
    // Example: 100 candles with 50 visible and 25 blank give 75.
    val maxStart = (totalCount - visibleCount + rightBlank).toFloat().coerceAtLeast(0f)
    // Pan is clamped here, when it is read. Whatever value panCandlesState holds after a zoom,
    // startIndex stays within 0..maxStart.
    val startIndex = panCandles.coerceIn(0f, maxStart).roundToInt().coerceAtLeast(0)
    val sliceStart = startIndex.coerceIn(0, totalCount)
    // endIndex is capped at the list size, so near the right edge visible holds fewer candles than
    // visibleCount. The canvases still divide their width by visibleCount and leave the remaining
    // slots empty. Example: start 75, 50 slots and 100 candles put candles 75..99 in the left 25
    // slots.
    val endIndex = (startIndex + visibleCount).coerceIn(sliceStart, totalCount)
    // startIndex is passed on with this slice so the canvases can turn visible positions back into
    // whole-list indices for the EMA lines and markers.
    val visible = candles.subList(sliceStart, endIndex)

    // EMA·CVD 시리즈는 비활성일 때 계산 자체를 생략한다.
    val emaSeries = remember(candles, showEma) {
        // One series per key of EmaColors (20, 50, 200), each computed over the whole list and
        // indexed by whole-list position. It is recomputed only when the candles or the EMA toggle
        // change, not on zoom or pan.
        if (showEma) EmaColors.keys.associateWith { calculateEma(candles, it) } else emptyMap()
    }
    val cvdSeries = remember(candles, showCvd) {
        // Computed over the whole list and later sliced with the same sliceStart and endIndex as
        // the candles.
        if (showCvd) calculateCvd(candles) else emptyList()
    }

    // 스윙 마커를 (전체 캔들 인덱스, 방향) 쌍으로 사전 매핑.
    // 신호 시각과 가장 가까운 캔들을 찾는다.
    val markerPoints = remember(candles, swingMarkers, intervalMillis) {
        if (candles.isEmpty() || intervalMillis <= 0L) emptyList()
        else {
            // Each marker scans every candle for the smallest absolute openTime difference. With 3
            // markers and 100 candles that is 300 comparisons, repeated only when the candles,
            // markers or interval change.
            swingMarkers.mapNotNull { m ->
                var bestIndex = -1
                var bestDist = Long.MAX_VALUE
                for (idx in candles.indices) {
                    val d = kotlin.math.abs(candles[idx].openTime - m.timestampMs)
                    // Strict less-than keeps the earlier candle when two are equally close.
                    if (d < bestDist) { bestDist = d; bestIndex = idx }
                }
                // 마커 신호 시각이 캔들 openTime 보다 2봉 분 이내로 가까울 때만 표시
                if (bestIndex >= 0 && bestDist <= intervalMillis * 2) bestIndex to m.direction else null
            }
        }
    }

    // Keyed on candles, so the gesture coroutine restarts when a new list arrives. totalCount and
    // the two state objects are taken from that composition.
    val gestureModifier = Modifier.pointerInput(candles) {
        val touchSlop = viewConfiguration.touchSlop
        // Pinch zooms, a horizontal drag with one or two fingers pans; a vertical drag is left to
        // the scrolling list.
        awaitEachGesture {
            // Receives the state objects themselves, so any change it writes to scale or pan
            // recomposes ChartPanels. The clamping above is applied at that point.
            chartPanelsGesture(totalCount, touchSlop, scaleState, panCandlesState)
        }
    }

    // 가격·거래량·CVD 패널 모두 같은 핀치/팬 제스처를 받는다.
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // The same gestureModifier goes on every panel, so a gesture that starts on any of them
        // moves all three together.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(200.dp)
                .then(gestureModifier),
            contentAlignment = Alignment.TopStart
        ) {
            // currentPrice is the close of the last candle in the whole list, not in the visible
            // slice. The dashed line therefore marks the latest price even when panned into the
            // past.
            CandlestickCanvas(
                visibleCandles = visible,
                startIndex = startIndex,
                slotCount = visibleCount,
                emaSeries = emaSeries,
                markerPoints = markerPoints,
                currentPrice = candles.lastOrNull()?.close,
                modifier = Modifier.fillMaxSize()
            )
        }
        // The volume and CVD panels share visible and visibleCount with the price panel, so their
        // bars and points sit under the matching candle slots.
        if (showVolume) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp)
                    .then(gestureModifier),
                contentAlignment = Alignment.TopStart
            ) {
                VolumeCanvas(visibleCandles = visible, slotCount = visibleCount, modifier = Modifier.fillMaxSize())
            }
        }
        if (showCvd) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp)
                    .then(gestureModifier),
                contentAlignment = Alignment.TopStart
            ) {
                // Sliced with the same bounds as the candles, so CVD point i lines up with visible
                // candle i.
                CvdCanvas(
                    visibleCvd = cvdSeries.subList(sliceStart, endIndex),
                    slotCount = visibleCount,
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
    }
}

/**
 * Draws the grid and price labels, then candle wicks and bodies, EMA lines, swing markers and
 * finally the current-price line and card, so later items paint over earlier ones. startIndex
 * converts visible positions into whole-list indices for emaSeries and markerPoints.
 */
@Composable
private fun CandlestickCanvas(
    visibleCandles: List<Candle>,
    startIndex: Int,
    slotCount: Int,
    emaSeries: Map<Int, List<Double>>,
    /** (전체 캔들 인덱스, 방향 LONG/SHORT) — 보이는 구간에 든 스윙 신호를 위/아래 삼각형으로 표시 */
    markerPoints: List<Pair<Int, String>> = emptyList(),
    /** 차트 Y 범위 안에 있을 때만 점선과 가격 카드로 표시한다. */
    currentPrice: Double? = null,
    modifier: Modifier = Modifier
) {
    val labelColor = gray.toArgb()
    val gridColor = gray.copy(alpha = 0.25f)
    Canvas(modifier = modifier) {
        // The 52dp gutter holds the price labels and the current-price card, and the 10dp padding
        // keeps candles off it. Width is kept at 1px or more so slotWidth never becomes zero or
        // negative.
        val chartRightGutter = 52.dp.toPx()
        val rightContentPadding = 10.dp.toPx()
        val chartWidth = (size.width - chartRightGutter - rightContentPadding).coerceAtLeast(1f)
        val chartHeight = size.height
        // Placed after the size math, this check guards maxOf and minOf below, which throw on an
        // empty list.
        if (slotCount <= 0 || visibleCandles.isEmpty()) return@Canvas

        // Slot width comes from slotCount, not from visibleCandles.size, so empty slots past the
        // last candle keep the same spacing. Candle bodies take 60% of a slot, and at least 1px.
        val slotWidth = chartWidth / slotCount
        val candleWidth = (slotWidth * 0.6f).coerceAtLeast(1f)

        // EMA 포함 보이는 가격 범위 산정 (EMA가 캔들 범위를 크게 벗어나도 잘리지 않도록)
        var maxPrice = visibleCandles.maxOf { it.high }
        // Starts from the candle extremes; the loop below then widens the range with any EMA value
        // in the visible slots.
        var minPrice = visibleCandles.minOf { it.low }
        emaSeries.values.forEach { series ->
            for (i in visibleCandles.indices) {
                // Looked up by whole-list index; a missing value is skipped.
                val ema = series.getOrNull(startIndex + i) ?: continue
                if (ema > maxPrice) maxPrice = ema
                if (ema < minPrice) minPrice = ema
            }
        }
        val rawPriceRange = maxPrice - minPrice
        // A flat range, such as a single candle with equal high and low, becomes 1.0 so priceY
        // never divides by zero.
        val priceRange = if (rawPriceRange <= 0.0) 1.0 else rawPriceRange

        // Computed before the grid only to know which grid lines to skip. It is null when there is
        // no price or the price lies above or below the visible range.
        val currentPriceY = currentPrice?.let { p ->
            val y = priceY(minPrice, priceRange, chartHeight, p)
            if (y in 0f..chartHeight) y else null
        }

        // 가로 그리드 + 우측 가격 축 라벨 — 라벨은 chartWidth 너머 우측 거터(52dp) 안에 그려 캔들 위에 절대 올라가지 않도록
        // 현재가 점선과 거의 같은 Y 에 있는 그리드(±30dp)는 생략해 가격 라벨이 겹치지 않게 한다
        val labelSkipThreshold = 30.dp.toPx()
        val gridLines = 4
        for (i in 0..gridLines) {
            // Five evenly spaced lines; at a height of 200px they sit at 0, 50, 100, 150 and 200.
            val y = chartHeight * i / gridLines
            if (currentPriceY != null && kotlin.math.abs(y - currentPriceY) < labelSkipThreshold) continue
            // Tick prices run from the maximum at the top to the minimum at the bottom. Example:
            // min 100 and range 20 give 120, 115, 110, 105 and 100.
            val tickPrice = minPrice + priceRange * (gridLines - i) / gridLines
            drawLine(
                color = gridColor,
                start = Offset(0f, y),
                end = Offset(chartWidth, y),
                strokeWidth = 1f
            )
            // Labels start 6px right of the chart area, inside the gutter. The baseline sits 4px
            // below the line so the text is roughly centred on it.
            drawContext.canvas.nativeCanvas.drawText(
                formatChartPrice(tickPrice),
                chartWidth + 6f,
                y + 4f,
                android.graphics.Paint().apply {
                    color = labelColor
                    textSize = 10.sp.toPx()
                    isAntiAlias = true
                }
            )
        }

        // 캔들 본체/심지
        visibleCandles.forEachIndexed { index, candle ->
            val centerX = slotWidth * index + slotWidth / 2f
            // A close equal to the open counts as bullish and draws green.
            val isBullish = candle.close >= candle.open
            val candleColor = if (isBullish) green else red

            // The wick runs from high to low. Because priceY flips the axis, the high maps to the
            // smaller Y.
            drawLine(
                color = candleColor,
                start = Offset(centerX, priceY(minPrice, priceRange, chartHeight, candle.high)),
                end = Offset(centerX, priceY(minPrice, priceRange, chartHeight, candle.low)),
                strokeWidth = 1.5f
            )

            // The top of the body uses the larger of open and close, because higher prices get
            // smaller Y values.
            val bodyTop = priceY(minPrice, priceRange, chartHeight, maxOf(candle.open, candle.close))
            val bodyBottom = priceY(minPrice, priceRange, chartHeight, minOf(candle.open, candle.close))
            // A candle whose open equals its close still shows a 1.5px body.
            val bodyHeight = (bodyBottom - bodyTop).coerceAtLeast(1.5f)
            drawRect(
                color = candleColor,
                topLeft = Offset(centerX - candleWidth / 2f, bodyTop),
                size = Size(candleWidth, bodyHeight)
            )
        }

        // EMA 오버레이 라인
        emaSeries.forEach { (period, series) ->
            val color = EmaColors[period] ?: cyan
            // prev is not reset when a value is skipped, so the line joins the points on either
            // side of a missing EMA value.
            var prev: Offset? = null
            for (i in visibleCandles.indices) {
                val ema = series.getOrNull(startIndex + i) ?: continue
                val point = Offset(
                    slotWidth * i + slotWidth / 2f,
                    priceY(minPrice, priceRange, chartHeight, ema)
                )
                // The first point only sets prev; each later point draws a segment from the point
                // before it.
                prev?.let { p -> drawLine(color = color, start = p, end = point, strokeWidth = 2f) }
                prev = point
            }
        }

        // 스윙 신호 마커 — 전체 인덱스를 보이는 구간 인덱스로 바꿔 삼각형으로 표시
        // LONG = 초록 위 화살표(▲) + 캔들 low 아래, SHORT = 빨강 아래 화살표(▼) + 캔들 high 위.
        markerPoints.forEach { (absIdx, direction) ->
            val idx = absIdx - startIndex
            // Markers outside the panned slice are skipped. Example: whole-list index 80 with
            // startIndex 75 is drawn in slot 5.
            if (idx in visibleCandles.indices) {
                val candle = visibleCandles[idx]
                val centerX = slotWidth * idx + slotWidth / 2f
                // Any direction other than exactly "LONG" is drawn as SHORT.
                val isLong = direction == "LONG"
                val color = if (isLong) green else red
                val markerSize = 7f
                val markerHeight = 12f
                val path = Path()
                // Sizes are raw pixels, not dp. Example: a LONG marker with its low at y=150 has
                // its tip at 156 and its base at 168.
                if (isLong) {
                    // LONG = 매수 신호 → 캔들 low 바로 아래에 위 화살표(▲)로 표시
                    val tipY = priceY(minPrice, priceRange, chartHeight, candle.low) + 6f
                    path.moveTo(centerX, tipY)
                    path.lineTo(centerX - markerSize, tipY + markerHeight)
                    path.lineTo(centerX + markerSize, tipY + markerHeight)
                } else {
                    // SHORT = 매도 신호 → 캔들 high 바로 위에 아래 화살표(▼)
                    val tipY = priceY(minPrice, priceRange, chartHeight, candle.high) - 6f
                    path.moveTo(centerX, tipY)
                    path.lineTo(centerX - markerSize, tipY - markerHeight)
                    path.lineTo(centerX + markerSize, tipY - markerHeight)
                }
                path.close()
                drawPath(path, color)

                // 화살표 옆에 L/S 글자 — 범례 없이 어느 쪽 신호인지 바로 식별
                val letter = if (isLong) "L" else "S"
                // Text is drawn upward from its baseline, so the offsets differ. The LONG letter's
                // baseline is 11px under the triangle base, and the SHORT letter's baseline is 4px
                // above it. Example: a low at y=150 gives a baseline of 179.
                val letterTextY = if (isLong) {
                    // LONG = 삼각형 아래쪽에 글자
                    priceY(minPrice, priceRange, chartHeight, candle.low) + 6f + markerHeight + 11f
                } else {
                    // SHORT = 삼각형 위쪽에 글자
                    priceY(minPrice, priceRange, chartHeight, candle.high) - 6f - markerHeight - 4f
                }
                drawContext.canvas.nativeCanvas.drawText(
                    letter,
                    centerX,
                    letterTextY,
                    android.graphics.Paint().apply {
                        this.color = color.toArgb()
                        textSize = 10.sp.toPx()
                        isAntiAlias = true
                        isFakeBoldText = true
                        textAlign = android.graphics.Paint.Align.CENTER
                    }
                )
            }
        }

        // 현재가 흰색 점선 + 우측에 cyan 배경 + 검정 굵은 글씨 가격 카드(테두리 흰색)
        currentPrice?.let { _ ->
            val lastY = priceY(minPrice, priceRange, chartHeight, currentPrice)
            // The same in-range check as currentPriceY, so the line and card appear only when the
            // price is inside the visible range.
            if (lastY in 0f..chartHeight) {
                val dashStroke = Stroke(
                    width = 1.5.dp.toPx(),
                    // 12px 대시 + 8px 간격
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(12f, 8f), 0f)
                )
                drawLine(
                    color = Color.White,
                    start = Offset(0f, lastY),
                    end = Offset(chartWidth, lastY),
                    strokeWidth = dashStroke.width,
                    pathEffect = dashStroke.pathEffect
                )

                val priceText = formatChartPrice(currentPrice)
                val nativeCanvas = drawContext.canvas.nativeCanvas
                val textPaint = android.graphics.Paint().apply {
                    color = android.graphics.Color.BLACK
                    textSize = 11.sp.toPx()
                    isAntiAlias = true
                    isFakeBoldText = true
                }
                // The card width follows the measured text, so a longer formatted price gives a
                // wider card.
                val textWidth = textPaint.measureText(priceText)
                val padX = 5f
                val padY = 6f
                val cardLeft = chartWidth + 2f
                // The card is 22px tall, 11px above and 11px below lastY, so it is centred on the
                // dashed line. The text baseline at lastY + 4 roughly centres the 11sp text.
                val cardTop = lastY - padY - 5f
                val cardRight = cardLeft + textWidth + padX * 2f
                val cardBottom = lastY + padY + 5f
                // cyan 채움 + 흰색 테두리
                val fillPaint = android.graphics.Paint().apply {
                    color = cyan.toArgb()
                    isAntiAlias = true
                }
                val strokePaint = android.graphics.Paint().apply {
                    color = android.graphics.Color.WHITE
                    style = android.graphics.Paint.Style.STROKE
                    strokeWidth = 2f
                    isAntiAlias = true
                }
                // Draws the fill first, then the 2px white outline on the same rectangle, then the
                // text, so the border and the text both sit on top.
                nativeCanvas.drawRect(cardLeft, cardTop, cardRight, cardBottom, fillPaint)
                nativeCanvas.drawRect(cardLeft, cardTop, cardRight, cardBottom, strokePaint)
                nativeCanvas.drawText(priceText, cardLeft + padX, lastY + 4f, textPaint)
            }
        }
    }
}

/**
 * Draws one bottom-aligned volume bar per visible candle. It uses the same gutter and slot math as
 * the price panel, so each bar lines up under its candle.
 */
@Composable
private fun VolumeCanvas(
    visibleCandles: List<Candle>,
    slotCount: Int,
    modifier: Modifier = Modifier
) {
    Canvas(modifier = modifier) {
        val chartRightGutter = 52.dp.toPx()
        val rightContentPadding = 10.dp.toPx()
        val chartWidth = (size.width - chartRightGutter - rightContentPadding).coerceAtLeast(1f)
        val chartHeight = size.height
        if (slotCount <= 0 || visibleCandles.isEmpty()) return@Canvas

        val slotWidth = chartWidth / slotCount
        val barWidth = (slotWidth * 0.6f).coerceAtLeast(1f)
        // Bars are scaled to the largest visible volume, so the tallest bar fills the panel. An
        // all-zero slice uses 1.0 to avoid dividing by zero.
        val maxVolume = visibleCandles.maxOf { it.volume }.let { if (it <= 0.0) 1.0 else it }

        visibleCandles.forEachIndexed { index, candle ->
            val centerX = slotWidth * index + slotWidth / 2f
            val isBullish = candle.close >= candle.open
            val color = if (isBullish) green.copy(alpha = 0.6f) else red.copy(alpha = 0.6f)
            // Example: volume 30 with a maximum of 120 in a 150px panel gives 37.5px. A zero
            // volume still draws a 1px bar.
            val barHeight = (candle.volume / maxVolume * chartHeight).toFloat().coerceAtLeast(1f)
            drawRect(
                color = color,
                topLeft = Offset(centerX - barWidth / 2f, chartHeight - barHeight),
                size = Size(barWidth, barHeight)
            )
        }
    }
}

/**
 * Draws the CVD slice as a cyan line, scaled between its own visible min and max, with a small
 * label at the top left. It uses the same gutter and slot math as the other panels.
 */
@Composable
private fun CvdCanvas(
    visibleCvd: List<Double>,
    slotCount: Int,
    modifier: Modifier = Modifier
) {
    val labelColor = gray.toArgb()
    Canvas(modifier = modifier) {
        val chartRightGutter = 52.dp.toPx()
        val rightContentPadding = 10.dp.toPx()
        val chartWidth = (size.width - chartRightGutter - rightContentPadding).coerceAtLeast(1f)
        val chartHeight = size.height
        if (slotCount <= 0 || visibleCvd.isEmpty()) return@Canvas

        // Scaled to the visible points only, so the line shows relative movement within the slice,
        // not the absolute level.
        val maxValue = visibleCvd.max()
        val minValue = visibleCvd.min()
        val rawRange = maxValue - minValue
        // A flat slice gets a range of 1.0, which puts every point on the bottom edge.
        val valueRange = if (rawRange <= 0.0) 1.0 else rawRange
        val slotWidth = chartWidth / slotCount

        // 보조창 좌측 상단 라벨 — 범례 없이 어떤 오버레이인지 식별
        drawContext.canvas.nativeCanvas.drawText(
            "CVD",
            4f,
            12f,
            android.graphics.Paint().apply {
                color = labelColor
                textSize = 9.sp.toPx()
                isAntiAlias = true
            }
        )

        // Drawn segment by segment like the EMA lines; a slice with a single point draws nothing.
        var prev: Offset? = null
        visibleCvd.forEachIndexed { i, value ->
            val point = Offset(
                slotWidth * i + slotWidth / 2f,
                valueY(minValue, valueRange, chartHeight, value)
            )
            prev?.let { p -> drawLine(color = cyan, start = p, end = point, strokeWidth = 2f) }
            prev = point
        }
    }
}

/**
 * A linear map from price to canvas Y with the axis flipped: the minimum sits at the bottom and
 * minimum + range at the top. Example: min 100, range 20 and height 200 map price 110 to 100 and
 * price 120 to 0. Values outside the range land off the panel.
 */
private fun priceY(minPrice: Double, priceRange: Double, chartHeight: Float, price: Double): Float {
    val normalized = (price - minPrice) / priceRange
    return chartHeight - (chartHeight * normalized).toFloat()
}

/**
 * The same mapping as priceY, used for the CVD panel.
 */
private fun valueY(minValue: Double, valueRange: Double, chartHeight: Float, value: Double): Float {
    val normalized = (value - minValue) / valueRange
    return chartHeight - (chartHeight * normalized).toFloat()
}

/**
 * More decimals are shown as the price falls, so small prices keep their significant digits.
 * Locale.US forces a dot as the decimal separator. Example: 1234.5 gives "1234.50", 2.5 gives
 * "2.5000" and 0.00012 gives "0.000120".
 */
private fun formatChartPrice(price: Double): String = when {
    price >= 100.0 -> String.format(Locale.US, "%.2f", price)
    price >= 1.0 -> String.format(Locale.US, "%.4f", price)
    else -> String.format(Locale.US, "%.6f", price)
}
