/*
 * Draws a fixed-height header card for a trading screen, built only from the values its caller
 * passes in. The top row holds a logo, a title, an optional referral chip, an optional premium
 * badge, a favorite star and an optional block toggle. The middle row pairs CoinSelector and an
 * optional price with the signal and its long and short percentages, which are drawn by
 * PercentBadge. The bottom row shows the loading status. Every user action leaves through a
 * callback, so the display only changes once the caller recomposes with new values; the only state
 * kept here is two short-lived flags that stop repeated taps.
 */
package com.caltavel.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caltavel.R
import com.caltavel.cyan
import com.caltavel.gray
import com.caltavel.green
import com.caltavel.panelColor
import com.caltavel.red
import com.caltavel.yellow
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Optional features default to hidden: a null onBlockToggle drops the block toggle, a null
 * referansKodu or onShareReferans drops the referral chip, and any userPlan other than "premium"
 * drops the badge.
 */
@Composable
fun HeaderPanel(
    coin: String,
    signal: String,
    long: Int,
    short: Int,
    coins: List<String>,
    isDataLoaded: Boolean,
    isTradeFavorite: Boolean,
    isCoinBlocked: Boolean = false,
    onCoinSelected: (String) -> Unit,
    onFavoriteToggle: () -> Unit,
    onBlockToggle: (() -> Unit)? = null,
    currentPrice: String? = null, // 💰 Fiyat parametresi
    referansKodu: String? = null,
    onShareReferans: (() -> Unit)? = null,
    userPlan: String? = null
) {
    // While this flag is true, the star's clickable is disabled; remember keeps it across
    // recompositions so a recomposition during the 500 ms wait does not re-enable the star.
    val isProcessing = remember { mutableStateOf(false) }
    // This scope is bound to HeaderPanel's place in the composition, so a pending delay is
    // cancelled when the panel leaves the screen, and the flags are thrown away along with it.
    val scope = rememberCoroutineScope()

    // The height is fixed, so the three rows of the Column below share 165 dp minus 20 dp of
    // padding; SpaceBetween pins the first and last rows to the edges and places the middle row
    // between them.
    Card(
        modifier = Modifier.fillMaxWidth().height(165.dp),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = panelColor)
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(10.dp),
            verticalArrangement = Arrangement.SpaceBetween
        ) {

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {

                // weight(1f) gives this group whatever width the wrapContentWidth group on the
                // right leaves, so a long title is ellipsized instead of pushing the star and
                // block icons off the card.
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Image(
                        painter = painterResource(id = R.drawable.ic_launcher_foreground),
                        contentDescription = stringResource(R.string.header_logo_desc),
                        modifier = Modifier.size(24.dp).clip(CircleShape).background(Color(0xFF1E2329))
                    )
                    Text(
                        text = "BtcSatoshi Live Trade",
                        color = cyan,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.ExtraBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    // Both values must be present; checking them together also smart-casts
                    // referansKodu to a non-null String for the formatted label below.
                    if (referansKodu != null && onShareReferans != null) {
                        // clickable comes before height in the chain, so the whole 20 dp chip
                        // responds to taps, not only its text.
                        Card(
                            modifier = Modifier.clickable { onShareReferans() }.height(20.dp),
                            shape = RoundedCornerShape(12.dp),
                            colors = CardDefaults.cardColors(containerColor = Color(0xFF1A2A1A)),
                            content = {
                                Row(
                                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                                ) {
                                    Icon(
                                        imageVector = Icons.Default.Star,
                                        contentDescription = stringResource(R.string.header_referral_desc),
                                        modifier = Modifier.size(10.dp),
                                        tint = gray
                                    )
                                    Text(
                                        text = stringResource(R.string.header_referral_label, referansKodu),
                                        color = gray,
                                        fontSize = 10.sp,
                                        fontWeight = FontWeight.Bold,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 1
                                    )
                                }
                            }
                        )
                    }
                }

                Row(
                    modifier = Modifier.wrapContentWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // This is an exact, case-sensitive comparison, so "Premium" or null shows no
                    // badge.
                    if (userPlan == "premium") {
                        Card(
                            shape = RoundedCornerShape(10.dp),
                            colors = CardDefaults.cardColors(containerColor = Color(0xFF3A2E0A)),
                            border = BorderStroke(1.dp, Color(0xFFFFD700))
                        ) {
                            Text(
                                text = stringResource(R.string.header_premium_badge),
                                modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
                                color = Color(0xFFFFD700),
                                fontSize = 7.sp,
                                fontWeight = FontWeight.Black
                            )
                        }
                    }

                    // The tint shows isTradeFavorite, yellow when set and faint gray when not. The
                    // tap handler sets the flag, calls onFavoriteToggle, waits 500 ms and then
                    // clears the flag, so extra taps inside that half second are ignored and a
                    // double tap cannot toggle twice.
                    Icon(
                        imageVector = Icons.Default.Star,
                        contentDescription = stringResource(R.string.header_favorite_desc),
                        modifier = Modifier.size(30.dp)
                            .clickable(enabled = !isProcessing.value) {
                                scope.launch {
                                    isProcessing.value = true
                                    onFavoriteToggle()
                                    delay(500)
                                    isProcessing.value = false
                                }
                            },
                        tint = if (isTradeFavorite) yellow else gray.copy(alpha = 0.3f)
                    )

                    // The block toggle keeps its own flag, separate from the star's, so a tap on
                    // one never disables the other.
                    if (onBlockToggle != null) {
                        // This remember sits inside the conditional branch. If onBlockToggle
                        // becomes null, the flag is forgotten, and it starts again as false when a
                        // callback returns.
                        val isBlockProcessing = remember { mutableStateOf(false) }
                        // Blocked state changes both the glyph and the color, red instead of
                        // half-transparent gray; the tap handling follows the same set, call, wait
                        // 500 ms and clear sequence as the star.
                        Text(
                            text = if (isCoinBlocked) "⛔" else "🚫",
                            modifier = Modifier.clickable(enabled = !isBlockProcessing.value) {
                                scope.launch {
                                    isBlockProcessing.value = true
                                    onBlockToggle()
                                    delay(500)
                                    isBlockProcessing.value = false
                                }
                            },
                            color = if (isCoinBlocked) Color(0xFFFF5252) else gray.copy(alpha = 0.5f),
                            fontSize = 20.sp
                        )
                    }
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {

                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The border color tracks only isDataLoaded: green once data is loaded, red
                    // until then.
                    CoinSelector(
                        coin = coin,
                        coins = coins,
                        onCoinSelected = onCoinSelected,
                        borderColor = if (isDataLoaded) green else red
                    )

                    // The price string is used exactly as given, with " USDT" appended and no
                    // formatting, so "64000.5" is shown as "64000.5 USDT".
                    if (currentPrice != null) {
                        Text(
                            text = "$currentPrice USDT",
                            modifier = Modifier.padding(start = 4.dp, top = 4.dp),
                            color = yellow,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }

                }

                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(stringResource(R.string.header_final_decision), color = gray, fontSize = 10.sp)
                    Spacer(Modifier.height(3.dp))
                    // Only the exact strings "LONG" and "SHORT" are matched. Any other value,
                    // including lowercase or empty, falls through to the wait text and the gray
                    // color below.
                    val signalText = when (signal) {
                        "LONG"  -> "🟢 LONG"
                        "SHORT" -> "🔴 SHORT"
                        else    -> stringResource(R.string.header_signal_wait)
                    }
                    // The color `when` uses the same keys as signalText above, so a signal that
                    // shows the wait text is always gray. A new signal value has to be added to
                    // both.
                    Text(
                        text = signalText,
                        color = when (signal) {
                            "LONG" -> green
                            "SHORT" -> red
                            else -> gray
                        },
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Black
                    )
                    Spacer(Modifier.height(4.dp))

                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // long and short are shown as given, with no check that they add up to
                        // 100. For example, 62 and 38 become "🟢 62%" and "🔴 38%".
                        PercentBadge("🟢 $long%", green)
                        Spacer(Modifier.width(6.dp))
                        PercentBadge("🔴 $short%", red)
                    }

                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The same isDataLoaded value also drives the coin selector's border, so the green
                // border and the loaded label always appear together.
                if (isDataLoaded) {
                    Text(stringResource(R.string.header_loaded), color = green, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                } else {
                    // The hourglass and loading text are grouped in their own Row so they stay 4
                    // dp apart at the start of the outer SpaceBetween row.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("⏳", fontSize = 11.sp)
                        Text(stringResource(R.string.header_loading), color = yellow, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

/**
 * Draws a pill-shaped label in one color: the fill is that color at 15% alpha and the border is
 * the full color.
 */
@Composable
fun PercentBadge(text: String, color: Color) {
    // Background and border use the same 20 dp rounded shape so their edges line up. The padding
    // comes after them in the chain, so it adds space inside the pill rather than outside it.
    Box(
        modifier = Modifier
            .background(color.copy(alpha = 0.15f), RoundedCornerShape(20.dp))
            .border(1.dp, color, RoundedCornerShape(20.dp))
            .padding(horizontal = 8.dp, vertical = 2.dp)
    ) {
        // The 7 sp text keeps both badges in the middle row small beside the 13 sp signal text.
        Text(text = text, color = color, fontSize = 7.sp, fontWeight = FontWeight.Bold)
    }
}
