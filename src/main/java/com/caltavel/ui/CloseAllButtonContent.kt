/*
 * Draws the inside of a close-all button row, choosing between a small yellow progress spinner
 * while the shared Boolean state is true and a one-line yellow label otherwise.
 */
package com.caltavel.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caltavel.R
import com.caltavel.yellow

internal class CloseAllButtonContent(private val isClosingAllState: MutableState<Boolean>) {
    @Composable
    operator fun RowScope.invoke() {
        // Reading the MutableState's value here subscribes this composable to it, so flipping the
        // flag from a click handler recomposes it.
        if (isClosingAllState.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(12.dp),
                color = yellow,
                strokeWidth = 2.dp
            )
        } else {
            // Tiny 9sp text; a long translation is cut with an ellipsis instead of wrapping onto a
            // second line.
            Text(
                text = stringResource(R.string.fs_close_all_btn),
                color = yellow,
                fontSize = 9.sp,
                fontWeight = FontWeight.Black,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
