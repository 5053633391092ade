// Stand-in for Google sign-in (Play services). The sign-in service can't be had here, so there is
// no account picker: the sign-in intent goes nowhere, and the account arrives in the result intent
// as the extras id_token, email, display_name and id (a test or a run puts them there).
// It is not the real library; it has only the members that the app calls.
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

class GoogleSignInAccount(val idToken: String?, val email: String?, val displayName: String?, val id: String?)

class GoogleSignInOptions private constructor() {
    companion object {
        @JvmField val DEFAULT_SIGN_IN = GoogleSignInOptions()
    }
}

class GoogleSignInClient internal constructor(private val context: Context) {
    val signInIntent: Intent get() = Intent(SIGN_IN_ACTION).setPackage(context.packageName)

    companion object {
        const val SIGN_IN_ACTION = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
    }
}

object GoogleSignIn {
    /** Accounts handed back by sign-in, by ID token, so that the Firebase stand-in can find them. */
    internal val signedIn = mutableMapOf<String, GoogleSignInAccount>()

    /**
     * The options are ignored here; with the real library they set what the client asks for, such
     * as an ID token.
     */
    @JvmStatic
    fun getClient(context: Context, options: GoogleSignInOptions): GoogleSignInClient = GoogleSignInClient(context)

    /** Fails with status 12501 (sign-in cancelled) when the result holds no account. */
    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val idToken = data?.getStringExtra("id_token") ?: return Task(null, ApiException(12501))
        val account = GoogleSignInAccount(idToken, data.getStringExtra("email"), data.getStringExtra("display_name"), data.getStringExtra("id"))
        signedIn[idToken] = account
        return Task(account, null)
    }

    fun accountFor(idToken: String?): GoogleSignInAccount? = idToken?.let { signedIn[it] }
}
