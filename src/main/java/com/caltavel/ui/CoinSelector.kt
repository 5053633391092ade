/*
 * Draws a card showing the chosen coin that opens a dropdown with a search field and a filtered
 * list of coins. Tapping the card sets the local expanded flag. Typing updates the search text,
 * which recomputes the filtered list. Choosing an entry reports it through onCoinSelected, then
 * closes the menu and clears the search. The caller owns the selected coin and passes it back in,
 * so the card's label changes only after the caller updates coin. The compact flag shrinks widths,
 * paddings and font sizes.
 */
package com.caltavel.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caltavel.background
import com.caltavel.gray
import com.caltavel.green
import com.caltavel.panelColor

@Composable
fun CoinSelector(
    coin: String,
    coins: List<String>,
    onCoinSelected: (String) -> Unit,
    borderColor: Color = Color.Transparent,
    compact: Boolean = false
) {
    // Kept across recompositions by remember, and reset only if the selector leaves composition.
    var expanded by remember { mutableStateOf(false) }
    // Dismissing the menu without a choice keeps this text, so reopening shows the last filter;
    // only a selection clears it.
    var search by remember { mutableStateOf("") }
    // At most 100 entries are listed, matched against the upper-cased search text
    val filtered = remember(search, coins) {
        // Only the search text is upper-cased, so entries match case-sensitively: typing "ab"
        // looks for "AB", which matches "XABY" but not "xaby". Whitespace-only input counts as
        // blank and shows the first 100 entries unfiltered.
        if (search.isBlank()) coins.take(100)
        else coins.filter { it.contains(search.uppercase()) }.take(100)
    }

    // Compact mode shrinks the card from 180dp to 120dp, the menu from 200dp to 160dp and the
    // label from 16sp to 14sp.
    val cardWidth = if (compact) 120.dp else 180.dp
    val fontSize = if (compact) 14.sp else 16.sp
    val hPad = if (compact) 8.dp else 12.dp
    val vPad = if (compact) 6.dp else 10.dp
    val menuWidth = if (compact) 160.dp else 200.dp

    // The dropdown is a sibling of the card inside this Box, so it is anchored to the box and
    // opens at the card.
    Box(contentAlignment = Alignment.TopStart) {
        // The 2dp border is always drawn, transparent by default, so passing a color does not
        // change the card's size.
        Card(
            modifier = Modifier
                .width(cardWidth)
                .border(2.dp, borderColor, RoundedCornerShape(10.dp))
                .clickable { expanded = true },
            shape = RoundedCornerShape(10.dp),
            colors = CardDefaults.cardColors(containerColor = panelColor)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = hPad, vertical = vPad),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) takes the free width so the arrow stays at the right edge, and a long
                // name is cut to one line.
                Text(
                    text = coin,
                    color = Color.White,
                    fontSize = fontSize,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    text = "▼",
                    color = gray,
                    fontSize = if (compact) 10.sp else 14.sp
                )
            }
        }

        // Tapping outside closes the menu through onDismissRequest; clicking the card is the only
        // way to open it.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier.width(menuWidth)
        ) {
            // The search field sits in a menu item whose onClick does nothing, so tapping it
            // neither selects a coin nor closes the menu.
            DropdownMenuItem(
                text = {
                    OutlinedTextField(
                        value = search,
                        onValueChange = { search = it },
                        placeholder = { Text("Search...", color = gray, fontSize = 12.sp) },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Color.White,
                            unfocusedTextColor = Color.White,
                            focusedBorderColor = green,
                            unfocusedBorderColor = gray,
                            cursorColor = green,
                            focusedContainerColor = background,
                            unfocusedContainerColor = background,
                            focusedLeadingIconColor = gray,
                            unfocusedLeadingIconColor = gray,
                            focusedTrailingIconColor = gray,
                            unfocusedTrailingIconColor = gray
                        ),
                        textStyle = TextStyle(fontSize = 12.sp),
                        leadingIcon = { Text("🔍", fontSize = 10.sp) },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        modifier = Modifier.fillMaxWidth()
                    )
                },
                onClick = {}
            )

            // The items have no keys, so each one is tied to its position in the filtered list.
            filtered.forEach { c ->
                val onClick = remember(onCoinSelected, c) {
                    {
                        // This lambda is rebuilt only when the callback or the coin name changes.
                        // It reports the choice first, then closes the menu and clears the search
                        // so the full list shows next time.
                        onCoinSelected(c)
                        expanded = false
                        search = ""
                    }
                }
                // Highlighting compares exact strings with the current coin: duplicate names would
                // all be highlighted, and none is when the current coin is filtered out.
                DropdownMenuItem(
                    text = {
                        Text(
                            text = c,
                            color = if (c == coin) green else Color.White,
                            fontSize = if (compact) 12.sp else 13.sp,
                            fontWeight = if (c == coin) FontWeight.Bold else FontWeight.Normal
                        )
                    },
                    onClick = onClick
                )
            }
        }
    }
}
