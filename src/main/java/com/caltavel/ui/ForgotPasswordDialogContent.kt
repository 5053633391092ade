/*
 * Renders the two-step password-reset form inside a dialog column. Step 1 asks for an email, and
 * any other step value shows the code and new-password fields. All form state lives in
 * MutableState objects owned by the caller. This composable reads them through delegated locals,
 * and the field handlers and the submit action receive the state objects themselves. One submit
 * button runs a single remembered action built from both submit callbacks, onDismiss and every
 * state. The message line shows the latest result in green or red depending on isSuccess.
 */
package com.caltavel.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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

@Composable
internal fun ColumnScope.ForgotPasswordDialogContent(
    onSubmitEmail: (String, (Boolean, String) -> Unit) -> Unit,
    onSubmitReset: (String, String, String, (Boolean, String) -> Unit) -> Unit,
    onDismiss: () -> Unit,
    step: MutableState<Int>,
    email: MutableState<String>,
    code: MutableState<String>,
    newPassword: MutableState<String>,
    confirmNewPassword: MutableState<String>,
    infoMessage: MutableState<String>,
    isSuccess: MutableState<Boolean>,
    isSubmitting: MutableState<Boolean>,
) {
    // Reading through these delegates subscribes this composable to each state, so any change by
    // the handlers or the submit action triggers recomposition.
    var emailValue by email
    var codeValue by code
    var newPasswordValue by newPassword
    var confirmNewPasswordValue by confirmNewPassword
    var stepValue by step
    var infoMessageValue by infoMessage
    var isSuccessValue by isSuccess
    var isSubmittingValue by isSubmitting
    // Shape and colors are built once per composition and shared by every text field, so all
    // fields look alike.
    val textFieldShape = RoundedCornerShape(12.dp)
    val textFieldColors = OutlinedTextFieldDefaults.colors(focusedBorderColor = cyan)
    Column(
        modifier = Modifier.padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Only the value 1 selects the step-1 title; 2, 0 or any other number shows the step-2
        // title.
        Text(
            if (stepValue == 1) stringResource(R.string.forgot_password_title_step1) else stringResource(R.string.forgot_password_title_step2),
            color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold
        )
        if (stepValue == 1) {
            Text(stringResource(R.string.forgot_password_step1_instructions), color = gray, fontSize = 12.sp, textAlign = TextAlign.Center)
            // remember has no keys, so the handler is built on first composition and stays bound
            // to that first email state object across recompositions.
            OutlinedTextField(
                value = emailValue, onValueChange = remember { EmailChangeHandler(email) }, modifier = Modifier.fillMaxWidth(),
                label = { Text("Email") }, singleLine = true,
                shape = textFieldShape, colors = textFieldColors
            )
        } else {
            // The current email is formatted into the instructions, so the address entered in step
            // 1 is echoed back here.
            Text(stringResource(R.string.forgot_password_step2_instructions, emailValue), color = gray, fontSize = 12.sp, textAlign = TextAlign.Center)
            OutlinedTextField(
                value = codeValue, onValueChange = remember { CodeChangeHandler(code) }, modifier = Modifier.fillMaxWidth(),
                label = { Text("Code") }, singleLine = true,
                shape = textFieldShape, colors = textFieldColors
            )
            // PasswordVisualTransformation masks only what is displayed; the state still holds the
            // typed text unchanged.
            OutlinedTextField(
                value = newPasswordValue, onValueChange = remember { NewPasswordChangeHandler(newPassword) }, modifier = Modifier.fillMaxWidth(),
                label = { Text("New password") }, singleLine = true,
                shape = textFieldShape, colors = textFieldColors, visualTransformation = PasswordVisualTransformation()
            )
            OutlinedTextField(
                value = confirmNewPasswordValue, onValueChange = remember { ConfirmNewPasswordChangeHandler(confirmNewPassword) }, modifier = Modifier.fillMaxWidth(),
                label = { Text("Confirm new password") }, singleLine = true,
                shape = textFieldShape, colors = textFieldColors, visualTransformation = PasswordVisualTransformation()
            )
        }
        // An empty message hides the line entirely. For example, a message with isSuccess false
        // renders in red.
        infoMessageValue.takeIf { it.isNotEmpty() }?.let {
            Text(it, color = if (isSuccessValue) green else red, fontSize = 12.sp, textAlign = TextAlign.Center)
        }
        // These strings are resolved here because stringResource is composable and cannot run
        // inside a click handler. They are also remember keys, so a locale change rebuilds the
        // action with fresh text.
        val errEnterEmail = stringResource(R.string.forgot_password_error_enter_email)
        val errEnterCodePassword = stringResource(R.string.forgot_password_error_enter_code_password)
        val errMismatch = stringResource(R.string.forgot_password_error_mismatch)
        // Validates the current step's input before handing it to the submit callbacks
        val submitHandler = remember(errEnterEmail, onSubmitEmail, errEnterCodePassword, errMismatch, onSubmitReset, onDismiss) {
            // State objects are passed rather than their current values, so the action reads the
            // input as it is at click time.
            SubmitAction(
                errEnterEmail, onSubmitEmail, errEnterCodePassword, errMismatch, onSubmitReset, step, email,
                infoMessage, isSuccess, isSubmitting, code, newPassword, confirmNewPassword, onDismiss
            )
        }
        // While isSubmitting is true the button is disabled, so clicks cannot start a second
        // submission until the flag is cleared.
        Button(
            onClick = submitHandler,
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            enabled = !isSubmittingValue,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = cyan)
        ) {
            // The builder's result is invoked at once with the button's RowScope receiver, so its
            // label is composed inside the button row.
            ForgotPasswordButtonContent(isSubmitting, step)(this)
        }
        // Cancel calls onDismiss directly and leaves every field state unchanged; clearing the
        // fields is up to the caller.
        TextButton(onClick = onDismiss) {
            Text("Cancel")
        }
    }
}
