/*
 * Composes two dialogs in isolation and records which callbacks their buttons reach. The limit
 * dialog shows usage and referral lines from its arguments and trims the typed UID before saving
 * it. The login screen's forgot-password flow checks the e-mail before requesting a code. It shows
 * the callback's message, refuses mismatched passwords, and closes after a successful reset.
 */
package com.caltavel.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DialogsTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun limitDialogButtonsReachTheirCalls() {
        val calls = mutableListOf<String>()
        rule.setContent {
            // Used and allowed counts, then the referral strings. The MEXC link and code fill one
            // line and the empty strings leave the other out.
            LimitReachedDialog(
                3, 3, "https://mexc.example/ref", "", "M1", "",
                onDismiss = { calls.add("dismiss") },
                onSaveUid = { calls.add("uid:$it") },
                onOpenSupport = { calls.add("support") }
            )
        }
        rule.onNodeWithText("You have used 3 of 3 analyses today.").assertExists()
        rule.onNodeWithText("MEXC code M1: https://mexc.example/ref").assertExists()
        rule.onNodeWithText("BITGET", substring = true).assertDoesNotExist()
        // The spaces are trimmed, so onSaveUid receives "12345".
        rule.onNodeWithText("Exchange UID").performTextInput(" 12345 ")
        rule.onNodeWithText("Save UID").performClick()
        rule.onNodeWithText("Support").performClick()
        rule.onNodeWithText("Close").performClick()
        // Each button reaches only its own callback, in the order tapped.
        assertEquals(listOf("uid:12345", "support", "dismiss"), calls)
    }

    @Test
    fun forgotPasswordDialogValidatesThenSendsCodeAndResets() {
        val calls = mutableListOf<String>()
        rule.setContent {
            LoginScreen(
                onLogin = { u, p -> calls.add("login:$u:$p") },
                onRegister = { _, _, _, _ -> },
                onGoogleLoginClick = {},
                isLoading = false,
                error = null,
                onForgotPassword = { email, cb -> calls.add("code:$email"); cb(true, "Code sent") },
                onResetPassword = { email, code, pw, cb -> calls.add("reset:$email:$code:$pw"); cb(true, "Done") }
            )
        }
        // The link is scrolled into view before it is clicked.
        rule.onNodeWithText("Forgot password?").performScrollTo().performClick()
        // With the e-mail empty, Send code shows a message and never calls onForgotPassword, as
        // the final list shows.
        rule.onNodeWithText("Send code").performClick()
        rule.onNodeWithText("Enter your e-mail").assertExists()
        rule.onNodeWithText("Email").performTextInput(" a@b.c ")
        rule.onNodeWithText("Send code").performClick()
        // The message passed to the callback is shown in the dialog.
        rule.onNodeWithText("Code sent").assertExists()
        rule.onNodeWithText("Code").performTextInput("999")
        rule.onNodeWithText("New password").performTextInput("pw1")
        rule.onNodeWithText("Confirm new password").performTextInput("pw2")
        rule.onNodeWithText("Update password").performClick()
        // The mismatch stops the reset before onResetPassword is called.
        rule.onNodeWithText("The passwords do not match").assertExists()
        rule.onNodeWithText("Confirm new password").performTextClearance()
        rule.onNodeWithText("Confirm new password").performTextInput("pw1")
        rule.onNodeWithText("Update password").performClick()
        assertEquals(listOf("code:a@b.c", "reset:a@b.c:999:pw1"), calls)
        // The dialog closes once the reset callback reports success.
        rule.onNodeWithText("Update password").assertDoesNotExist()
    }
}
