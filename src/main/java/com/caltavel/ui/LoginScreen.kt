/*
 * Draws the account form and keeps every field in remembered state; the main button checks the
 * fields locally, then hands trimmed values to onLogin or onRegister, while isLoading and error
 * flow back in from the caller. The isRegister flag decides which extra fields appear, which
 * callback runs and which labels show. The forgot-password dialog is shown by its own flag. Its
 * state lives in ForgotPasswordDialog and is passed on to ForgotPasswordDialogContent. The reset
 * callbacks fall back to UnavailableEmailSubmit and UnavailableResetSubmit when they are null.
 */
package com.caltavel.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.caltavel.R
import com.caltavel.cyan
import com.caltavel.gray
import com.caltavel.panelColor
import com.caltavel.red

/**
 * Login and registration form of the settings tab, with Google sign-in and the forgot-password
 * dialog. Empty fields are reported here; the server's errors arrive through error. Without reset
 * callbacks the dialog answers that the service is unavailable.
 */
@Composable
fun LoginScreen(
    onLogin: (String, String) -> Unit,
    onRegister: (String, String, String, String?) -> Unit,
    onGoogleLoginClick: () -> Unit,
    isLoading: Boolean,
    error: String?,
    onForgotPassword: ((String, (Boolean, String) -> Unit) -> Unit)? = null,
    onResetPassword: ((String, String, String, (Boolean, String) -> Unit) -> Unit)? = null
) {
    // The state object itself, not a delegated var, is handed to UsernameChangeHandler below;
    // since remember builds that handler only once, the object is what keeps it tied to this
    // field.
    val username = remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Email and referral keep their text when the form switches back to login, so returning to
    // register mode shows them again; they are only read when isRegister is true.
    var email by remember { mutableStateOf("") }
    var referral by remember { mutableStateOf("") }
    var isRegister by remember { mutableStateOf(false) }
    // A message set here takes precedence over the error passed in, because the form shows
    // localError ?: error.
    var localError by remember { mutableStateOf<String?>(null) }
    var showForgotDialog by remember { mutableStateOf(false) }
    // Read during composition because stringResource is composable and cannot be called inside the
    // onClick lambda below.
    val errEmpty = stringResource(R.string.login_error_empty_fields)

    // The column scrolls vertically, so the two extra register fields and the buttons stay
    // reachable on short screens.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            stringResource(if (isRegister) R.string.login_register_title else R.string.login_title),
            color = cyan, fontSize = 22.sp, fontWeight = FontWeight.Bold
        )
        // The change handler is remembered once rather than rebuilt as a new lambda on each
        // recomposition.
        OutlinedTextField(
            value = username.value, onValueChange = remember { UsernameChangeHandler(username) },
            label = { Text(stringResource(R.string.login_username)) }, singleLine = true, modifier = Modifier.fillMaxWidth()
        )
        if (isRegister) {
            OutlinedTextField(
                value = email, onValueChange = { email = it },
                label = { Text("Email") }, singleLine = true, modifier = Modifier.fillMaxWidth()
            )
        }
        OutlinedTextField(
            value = password, onValueChange = { password = it },
            label = { Text(stringResource(R.string.login_password)) }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth()
        )
        if (isRegister) {
            OutlinedTextField(
                value = referral, onValueChange = { referral = it },
                label = { Text(stringResource(R.string.login_referral_optional)) }, singleLine = true, modifier = Modifier.fillMaxWidth()
            )
        }
        (localError ?: error)?.let { Text(it, color = red, fontSize = 12.sp) }
        // While isLoading is true the button is disabled and shows the processing label, so a
        // request cannot be sent twice from here.
        Button(
            onClick = {
                val u = username.value.trim()
                val e = email.trim()
                if (u.isEmpty() || password.isEmpty() || (isRegister && e.isEmpty())) {
                    // Nothing is sent when a field is empty; only the local message changes.
                    localError = errEmpty
                } else {
                    localError = null
                    // The referral is trimmed and a blank one becomes null, so "  " is sent as
                    // null and " abc " as "abc".
                    if (isRegister) onRegister(u, e, password, referral.trim().ifEmpty { null }) else onLogin(u, password)
                }
            },
            enabled = !isLoading,
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = cyan)
        ) {
            Text(
                stringResource(
                    when {
                        // Loading is checked first, so the processing label also wins in register
                        // mode.
                        isLoading -> R.string.login_processing
                        isRegister -> R.string.login_register_button
                        else -> R.string.login_button
                    }
                ),
                color = Color.Black, fontWeight = FontWeight.Bold
            )
        }
        // The Google button is disabled during loading too, but it does not go through the
        // empty-field check.
        OutlinedButton(onClick = onGoogleLoginClick, enabled = !isLoading, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.login_google), color = Color.White)
        }
        // Switching modes clears only the local message; the error passed in stays until the
        // caller changes it.
        TextButton(onClick = { isRegister = !isRegister; localError = null }) {
            Text(stringResource(if (isRegister) R.string.login_switch_to_login else R.string.login_switch_to_register), color = gray)
        }
        // The forgot-password link exists only in login mode.
        if (!isRegister) {
            TextButton(onClick = { showForgotDialog = true }) {
                Text(stringResource(R.string.login_forgot_password), color = gray)
            }
        }
    }

    // The dialog is composed only while the flag is set, and its state is remembered inside it, so
    // closing and reopening starts again at step 1 with empty fields.
    if (showForgotDialog) {
        ForgotPasswordDialog(
            onSubmitEmail = onForgotPassword ?: UnavailableEmailSubmit,
            onSubmitReset = onResetPassword ?: UnavailableResetSubmit,
            onDismiss = { showForgotDialog = false }
        )
    }
}

/** The two-step reset dialog; its state is kept here while it is shown. */
@Composable
private fun ForgotPasswordDialog(
    onSubmitEmail: (String, (Boolean, String) -> Unit) -> Unit,
    onSubmitReset: (String, String, String, (Boolean, String) -> Unit) -> Unit,
    onDismiss: () -> Unit
) {
    // The step counter starts at 1, the email step; the later fields are used from the next step
    // on.
    val step = remember { mutableStateOf(1) }
    val email = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val confirmNewPassword = remember { mutableStateOf("") }
    val infoMessage = remember { mutableStateOf("") }
    val isSuccess = remember { mutableStateOf(false) }
    // isSubmitting is shared with the content, which can use it to mark a request in flight.
    val isSubmitting = remember { mutableStateOf(false) }
    // Tapping outside or pressing back calls onDismiss, which clears showForgotDialog and removes
    // this state.
    Dialog(onDismissRequest = onDismiss) {
        Card(shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = panelColor)) {
            // The states go in as MutableState objects, so the content reads and writes the same
            // values kept here.
            ForgotPasswordDialogContent(
                onSubmitEmail, onSubmitReset, onDismiss, step, email, code, newPassword,
                confirmNewPassword, infoMessage, isSuccess, isSubmitting
            )
        }
    }
}
