/*
 * Shows a main-tab load error as a dark red card holding a title, the error text and two
 * equal-width buttons. ErrorBanner supplies the card, whose content scope is a ColumnScope, and
 * MainTabErrorCard fills it. Retry and reset only forward to the CoinViewModel, so what they
 * change is decided there.
 */
package com.caltavel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caltavel.viewmodel.CoinViewModel

/**
 * Content of the error card on the main tab, with retry and reset actions.
 */
@Composable
internal fun ColumnScope.MainTabErrorCard(
    error: String,
    viewModel: CoinViewModel
) {
    // Inner padding of 12dp and 8dp gaps separate the title, the raw error message and the button
    // row.
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(text = stringResource(R.string.main_error_title), color = red, fontWeight = FontWeight.Bold)
        // The error string is shown exactly as passed, in small white text, so long messages wrap
        // inside the card.
        Text(text = error, color = Color.White, fontSize = 11.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Both buttons take weight 1f, so they split the row width evenly whatever the length
            // of their labels.
            Button(onClick = { viewModel.refreshCurrentAnalysis() }, modifier = Modifier.weight(1f)) {
                Text(text = stringResource(R.string.main_error_retry))
            }
            // Reset uses the same colour as the title, which sets it apart from retry, since retry
            // keeps the default button colours.
            Button(
                onClick = { viewModel.clearStaleTokenAndReset() },
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = red)
            ) {
                Text(text = stringResource(R.string.main_error_reset))
            }
        }
    }
}

/** The error item of the main tab list: a dark red card around MainTabErrorCard. */
@Composable
internal fun LazyItemScope.ErrorBanner(error: String, viewModel: CoinViewModel) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF2A0A0A))
    ) {
        // Card content runs in a ColumnScope, which is the receiver MainTabErrorCard needs in
        // order to be called here.
        MainTabErrorCard(error, viewModel)
    }
}
