/*
 * Walks the settings tab's account flows through the Compose UI under Robolectric: login,
 * registration with a referral code, forgotten and reset password, Google sign-in and logout. Text
 * fields and buttons are found by their labels. Results are read from the view model's state,
 * toasts, visible texts and the server's stored account. openSettings must run before any lookup,
 * since it waits until the view model reports the settings tab. loggedOutUser gives a registered
 * account with no session, so the forms start empty.
 */
package com.caltavel.jobs

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.caltavel.AppTestBase
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.UUID

/** Jobs 6-10: login, register, forgot and reset password, Google sign-in and logout on the settings tab. */
class AccountJobsTest : AppTestBase() {

    // Dialogs and activity results settle on the main looper before their nodes are looked up.
    private fun field(label: String) = rule.run { waitForIdle(); onNode(hasText(label) and hasSetTextAction()) }
    /** The form scrolls: a button below the screen is scrolled into view before it is tapped. */
    private fun button(label: String) = inDialog(label).performScrollTo()
    /**
     * Unlike button, this does not scroll. The tests use it for the buttons of the reset dialog.
     */
    private fun inDialog(label: String) = rule.run { waitForIdle(); onNode(hasText(label) and hasClickAction()) }

    private fun openSettings() {
        waitForText("Settings")
        click("Settings")
        // Waiting on the view model's tab index makes sure the settings content is showing before
        // its nodes are looked up.
        rule.waitUntil(5_000) { vm.selectedTab.value == 4 }
        rule.waitForIdle()
    }

    /** A registered account that is logged out again; returns its username (password "secret1"). */
    private fun loggedOutUser(): String {
        val name = loginNewUser()
        rule.runOnUiThread { vm.logout() }
        // waitUntil polls for up to five seconds until the logout has cleared the session.
        rule.waitUntil(5_000) { !vm.loggedIn.value }
        return name
    }

    @Test
    fun loginReportsEmptyFieldsAndWrongPasswordThenLogsIn() {
        val name = loggedOutUser()
        openSettings()
        // Tapping with both fields empty must show the form's own message.
        button("Log in").performClick()
        waitForText("Fill in all fields")
        field("Username").performTextInput(name)
        field("Password").performTextInput("wrong")
        button("Log in").performClick()
        waitForText("Login failed: wrong username or password")
        assertFalse(vm.loggedIn.value)

        // performTextReplacement replaces the wrong password; performTextInput would add to it.
        field("Password").performTextReplacement("secret1")
        button("Log in").performClick()
        rule.waitUntil(10_000) { vm.loggedIn.value }
        waitForText("Log out")
        assertTrue(name in texts())
        // A successful login greets the user with a toast naming the account.
        assertEquals("Welcome, $name", ShadowToast.getTextOfLatestToast())
        // The session's user id resolves to the same account on the server.
        assertEquals(name, server.account(vm.userId.value).username)
    }

    @Test
    fun registerWithReferralCodeAndShowTheServersErrorOnFailure() {
        val taken = loggedOutUser()
        openSettings()
        button("No account? Register").performClick()
        field("Username").performTextInput(taken)
        field("Email").performTextInput("$taken@example.com")
        field("Password").performTextInput("pw12345")
        // The referral code typed on the failed attempt stays in its field for the second one,
        // where the server records it as the referrer.
        field("Referral code (optional)").performTextInput("CV00001")
        button("Register").performClick()
        waitForText("Username or email is already registered")
        assertFalse(vm.loggedIn.value)

        // An eight-character random suffix gives a username not taken by earlier tests.
        val name = "r" + UUID.randomUUID().toString().take(8)
        field("Username").performTextReplacement(name)
        field("Email").performTextReplacement("$name@example.com")
        button("Register").performClick()
        rule.waitUntil(10_000) { vm.loggedIn.value }
        val account = server.account(vm.userId.value)
        assertEquals(name, account.username)
        assertEquals("CV00001", account.referrer)
        // The server keeps the password exactly as it was typed.
        assertEquals("pw12345", account.password)
        waitForText("Log out")
        assertTrue(name in texts())
    }

    @Test
    fun forgotPasswordSendsACodeAndTheCodeSetsANewPassword() {
        val name = loggedOutUser()
        val email = "$name@example.com"
        openSettings()
        button("Forgot password?").performClick()
        field("Email").performTextInput(email)
        inDialog("Send code").performClick()
        waitForText("A reset code was sent to $email")
        assertTrue("Reset password" in texts())
        // The code the server generated is read back so it can be typed into the form.
        val code = server.resetCode(email)
        assertNotNull(code)

        field("Code").performTextInput(code!!)
        field("New password").performTextInput("newpass1")
        field("Confirm new password").performTextInput("newpass1")
        // On Robolectric's 320x470 screen this button lies below the dialog's window: its click action is run.
        inDialog("Update password").performSemanticsAction(SemanticsActions.OnClick)
        // The reset dialog closing is the sign that the new password was accepted.
        rule.waitUntil(10_000) { texts().none { it == "Reset password" } }
        // The account is found by username, since no user id is known while logged out.
        assertEquals("newpass1", server.backend.accounts.values.first { it.username == name }.password)

        // The new password logs in.
        field("Username").performTextInput(name)
        field("Password").performTextInput("newpass1")
        button("Log in").performClick()
        rule.waitUntil(10_000) { vm.loggedIn.value }
    }

    @Test
    fun googleSignInThroughTheStandInEndsInTheApiLogin() {
        openSettings()
        val shadow = shadowOf(rule.activity)
        button("Sign in with Google").performClick()
        rule.waitForIdle()
        var started = shadow.nextStartedActivityForResult
        // The button starts an activity for a result. Robolectric only records it, so the test
        // checks its action and then answers it itself.
        assertEquals(GoogleSignInClient.SIGN_IN_ACTION, started.intent.action)
        // Backing out of the picker is reported as a cancelled login.
        rule.runOnUiThread { shadow.receiveResult(started.intent, Activity.RESULT_CANCELED, null) }
        // A cancelled result shows this toast and leaves the user logged out.
        assertEquals("Login cancelled", ShadowToast.getTextOfLatestToast())
        assertFalse(vm.loggedIn.value)

        val id = UUID.randomUUID().toString().take(8)
        button("Sign in with Google").performClick()
        rule.waitForIdle()
        started = shadow.nextStartedActivityForResult
        // The result intent carries the extras the app passes on: ID token, email, display name
        // and Google id.
        val data = Intent().putExtra("id_token", "tok-$id").putExtra("email", "g$id@example.com")
            .putExtra("display_name", "Gina $id").putExtra("id", "gid-$id")
        rule.runOnUiThread { shadow.receiveResult(started.intent, Activity.RESULT_OK, data) }
        rule.waitUntil(10_000) { vm.loggedIn.value }
        val account = server.account(vm.userId.value)
        // The id extra becomes the account's googleId and the email is kept, so the server created
        // or linked the account from these values.
        assertEquals("gid-$id", account.googleId)
        assertEquals("g$id@example.com", account.email)
        waitForText("Gina $id")
    }

    @Test
    fun logoutReturnsToTheLoginFormAndForgetsTheSession() {
        val name = loginNewUser()
        openSettings()
        waitForText(name)
        button("Log out").performClick()
        waitForText("Forgot password?")
        assertFalse(vm.loggedIn.value)
        // Logging out also clears the coin balance held by the view model.
        assertNull(vm.coinBalance.value)
        val prefs = rule.activity.getSharedPreferences("coin_prefs", Context.MODE_PRIVATE)
        // The saved token is removed from the "coin_prefs" preferences, so a restart would not log
        // back in.
        assertNull(prefs.getString("TOKEN", null))
        // The favorite trades tab asks for a login again.
        click("Trades")
        waitForText("Log in to see this page")
    }
}
