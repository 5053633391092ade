package com.caltavel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caltavel.CoinBalanceResponse
import com.caltavel.R
import com.caltavel.cyan
import com.caltavel.gray
import com.caltavel.panelColor
import com.caltavel.yellow

private val tabs = listOf(
    R.string.nav_main to Icons.Default.Home,
    R.string.nav_analysis to Icons.Default.Search,
    R.string.nav_favorites to Icons.Default.Star,
    R.string.nav_signals to Icons.Default.Notifications,
    R.string.nav_settings to Icons.Default.Settings
)

/** The five tabs, with the analysis balance above them once it is known. */
@Composable
fun BottomNavigationBar(selectedTab: Int, onTabSelected: (Int) -> Unit, coinBalance: CoinBalanceResponse?) {
    Column(Modifier.background(panelColor)) {
        if (coinBalance != null) {
            Text(
                stringResource(R.string.nav_coin_balance, coinBalance.remaining_coins, coinBalance.daily_limit),
                color = yellow, fontSize = 10.sp, textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp)
            )
        }
        NavigationBar(containerColor = panelColor) {
            tabs.forEachIndexed { index, (label, icon) ->
                NavigationBarItem(
                    selected = selectedTab == index,
                    onClick = { onTabSelected(index) },
                    icon = { Icon(icon, contentDescription = null) },
                    label = { Text(stringResource(label), fontSize = 10.sp, maxLines = 1) },
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = cyan, selectedTextColor = cyan,
                        unselectedIconColor = gray, unselectedTextColor = gray
                    )
                )
            }
        }
    }
}
