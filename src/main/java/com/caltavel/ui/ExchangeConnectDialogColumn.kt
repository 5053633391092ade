/*
 * Builds the scrollable body of the exchange connection dialog: a title, a security note, two
 * exchange selector buttons, masked fields for key and secret plus a passphrase field shown only
 * when "bitget" is selected, a no-withdraw checkbox, a status line, and submit and cancel buttons.
 * Every form value lives in a MutableState holder passed in by the caller, so the caller owns the
 * state, and this class reads it during composition and hands the holders to small remembered
 * handler objects. The submit handler gets the resolved error texts, onSubmit and all the holders,
 * while isLoading and isSubmitting decide which buttons can be pressed.
 */
package com.caltavel.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caltavel.R
import com.caltavel.cyan
import com.caltavel.gray
import com.caltavel.green
import com.caltavel.red
import com.caltavel.yellow

/**
 * Column body for [ExchangeConnectDialog].
 */
internal class ExchangeConnectDialogColumn(
    private val isLoading: Boolean,
    private val onSubmit: (exchangeId: String, apiKey: String, apiSecret: String, confirmNoWithdraw: Boolean, apiPassphrase: String, (Boolean, String) -> Unit) -> Unit,
    private val onDismiss: () -> Unit,
    private val selectedExchange: MutableState<String>,
    private val apiKey: MutableState<String>,
    private val apiSecret: MutableState<String>,
    private val apiPassphrase: MutableState<String>,
    private val confirmNoWithdraw: MutableState<Boolean>,
    private val infoMessage: MutableState<String?>,
    private val isSuccess: MutableState<Boolean>,
    private val isSubmitting: MutableState<Boolean>,
) {
        /**
         * Renders the whole form each time it is composed; each read of a holder's value in here
         * subscribes the body to that holder, so any handler writing to it triggers recomposition.
         */
        @Composable
        operator fun invoke(
            cardScope: ColumnScope,
        ) {
            // Error texts are resolved here because stringResource is composable and cannot be
            // called from the submit handler later; they are passed to SubmitClick as plain
            // strings.
            val errRequired = stringResource(R.string.exchange_dialog_error_required)
            val errPassphraseRequired = stringResource(R.string.exchange_dialog_error_passphrase_required)
            val errCheckbox = stringResource(R.string.exchange_dialog_error_checkbox)
            // verticalScroll lets the column scroll when the fields, note and message are taller
            // than the dialog, for example with the keyboard open; the 24dp padding sits outside
            // the scrolling content.
            Column(
                modifier = Modifier
                    .padding(24.dp)
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    text = stringResource(R.string.exchange_dialog_title),
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )

                // The note is centered and small so it stays readable within the dialog width
                // beneath the title.
                Text(
                    text = stringResource(R.string.exchange_dialog_security_note),
                    color = gray,
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center,
                )

                // Both selector buttons get weight 1f, so they split the row width equally
                // regardless of label length.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // remember with no keys builds this handler once for this position, so it
                    // keeps the holder it first received; the caller must keep passing the same
                    // selectedExchange instance.
                    val onMexcClick =
                        remember {
                            MexcClick(
                                selectedExchange = selectedExchange,
                            )
                        }
                    // The container color is the only visual marker of the selection: the button
                    // whose id equals selectedExchange.value gets yellow, and the other keeps the
                    // fixed unselected color.
                    Button(
                        onClick = onMexcClick,
                        modifier = Modifier.weight(1f),
                        colors =
                            ButtonDefaults.buttonColors(
                                containerColor =
                                    if (selectedExchange.value == "mexc") {
                                        // Shown when selectedExchange.value is exactly "mexc"; the
                                        // comparison is case-sensitive, so any other value leaves
                                        // both buttons unselected.
                                        yellow
                                    } else {
                                        Color(0xFF2A2A3E)
                                    },
                            ),
                    ) {
                        MexcLabel(
                            selectedExchange = selectedExchange,
                        )
                    }
                    // Built the same way as the first handler and tied to the same holder, so both
                    // buttons act on one shared selection.
                    val onBitgetClick =
                        remember {
                            BitgetClick(
                                selectedExchange = selectedExchange,
                            )
                        }
                    Button(
                        onClick = onBitgetClick,
                        modifier = Modifier.weight(1f),
                        colors =
                            ButtonDefaults.buttonColors(
                                containerColor =
                                    if (selectedExchange.value == "bitget") {
                                        // Matches only the exact string "bitget", the same value
                                        // that gates the passphrase field further down.
                                        yellow
                                    } else {
                                        Color(0xFF2A2A3E)
                                    },
                            ),
                    ) {
                        BitgetLabel(
                            selectedExchange = selectedExchange,
                        )
                    }
                }

                // The value is read here, during composition, so every change to apiKey redraws
                // the field with the new text.
                val apiKeyValue = apiKey.value
                // The handler holds the holder itself, not the string, so one remembered instance
                // keeps working as the text changes.
                val onApiKeyChange =
                    remember {
                        ApiKeyChange(
                            apiKey = apiKey,
                        )
                    }
                // PasswordVisualTransformation masks only what is displayed; apiKey still holds
                // the plain text that is later submitted.
                OutlinedTextField(
                    value = apiKeyValue,
                    onValueChange = onApiKeyChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = {
                        ApiKeyLabel()
                    },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors =
                        OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = cyan,
                        ),
                )

                val apiSecretValue = apiSecret.value
                val onApiSecretChange =
                    remember {
                        ApiSecretChange(
                            apiSecret = apiSecret,
                        )
                    }
                // Configured the same way as the key field: single line, masked, with a cyan
                // border while focused.
                OutlinedTextField(
                    value = apiSecretValue,
                    onValueChange = onApiSecretChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = {
                        ApiSecretLabel()
                    },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors =
                        OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = cyan,
                        ),
                )

                // The passphrase field exists only while "bitget" is selected. Switching to "mexc"
                // hides it but leaves apiPassphrase's text in place, so switching back shows the
                // earlier entry again.
                if (selectedExchange.value == "bitget") {
                    val passphraseValue = apiPassphrase.value
                    // Because this remember is inside the if branch, its handler is dropped when
                    // the branch leaves composition and rebuilt when "bitget" is selected again.
                    val onPassphraseChange =
                        remember {
                            PassphraseChange(
                                apiPassphrase = apiPassphrase,
                            )
                        }
                    OutlinedTextField(
                        value = passphraseValue,
                        onValueChange = onPassphraseChange,
                        modifier = Modifier.fillMaxWidth(),
                        label = {
                            PassphraseLabel()
                        },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors =
                            OutlinedTextFieldDefaults.colors(
                                focusedBorderColor = cyan,
                            ),
                    )
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // Remembered like the other handlers; the checked state itself is read
                    // directly from confirmNoWithdraw on each composition.
                    val onNoWithdrawChange =
                        remember {
                            NoWithdrawChange(
                                confirmNoWithdraw = confirmNoWithdraw,
                            )
                        }
                    Checkbox(
                        checked = confirmNoWithdraw.value,
                        onCheckedChange = onNoWithdrawChange,
                        colors =
                            CheckboxDefaults.colors(
                                checkedColor = yellow,
                            ),
                    )
                    // The label text is not clickable, so only the checkbox itself toggles the
                    // confirmation.
                    Text(
                        text = stringResource(R.string.exchange_dialog_no_withdraw_checkbox),
                        color = Color.White.copy(alpha = 0.85f),
                        fontSize = 11.sp,
                    )
                }

                // The value is read once into a local so the null check and the Text use the same
                // snapshot; when it is null no status line is shown at all.
                val infoText = infoMessage.value
                if (infoText != null) {
                    // isSuccess only picks the color: true gives green, false gives red, so the
                    // same slot shows both errors and confirmations.
                    Text(
                        text = infoText,
                        color = if (isSuccess.value) green else red,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                    )
                }

                // Both flags must be false: for example isSubmitting false with isLoading true
                // still disables the button, so a click cannot start while the caller is busy.
                val submitEnabled =
                    !isSubmitting.value &&
                        !isLoading
                // Keyed on the error texts and onSubmit, so a language change or a new callback
                // rebuilds the handler; the holders are stable references and are read through
                // their values when the handler runs.
                val submitClick =
                    remember(errRequired, errPassphraseRequired, errCheckbox, onSubmit) {
                        SubmitClick(
                            errRequired = errRequired,
                            errPassphraseRequired = errPassphraseRequired,
                            errCheckbox = errCheckbox,
                            onSubmit = onSubmit,
                            apiKey = apiKey,
                            apiSecret = apiSecret,
                            infoMessage = infoMessage,
                            isSuccess = isSuccess,
                            selectedExchange = selectedExchange,
                            apiPassphrase = apiPassphrase,
                            confirmNoWithdraw = confirmNoWithdraw,
                            isSubmitting = isSubmitting,
                        )
                    }
                Button(
                    onClick = submitClick,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = submitEnabled,
                    colors = ButtonDefaults.buttonColors(containerColor = yellow),
                ) {
                    // Receives isLoading and the isSubmitting holder, so the label can reflect
                    // either busy state while the button is disabled.
                    SubmitLabel(
                        isLoading = isLoading,
                        isSubmitting = isSubmitting,
                    )
                }
                // Cancel is blocked only while isSubmitting is true; unlike submit it stays
                // enabled when only isLoading is true, so the dialog can still be dismissed then.
                TextButton(
                    onClick = onDismiss,
                    enabled = !isSubmitting.value,
                ) {
                    CancelLabel()
                }
            }
        }
    }
