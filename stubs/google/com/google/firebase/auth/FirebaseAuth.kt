// Stand-in for Firebase Authentication. The service can't be had here: a credential is accepted
// when its ID token came back from the Google sign-in stand-in, and the user is that account.
// It is not the real library; it has only the members that the app calls.
package com.google.firebase.auth

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.tasks.Task

class AuthCredential internal constructor(val idToken: String?)

class AuthResult(val user: FirebaseUser)

class FirebaseUser(val uid: String, val email: String?, val displayName: String?)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(idToken)
}

class FirebaseAuth private constructor() {

    var currentUser: FirebaseUser? = null
        private set

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        // An unknown token fails here with IllegalArgumentException; Firebase fails with
        // FirebaseAuthInvalidCredentialsException.
        val account = GoogleSignIn.accountFor(credential.idToken)
            ?: return Task(null, IllegalArgumentException("The supplied auth credential is invalid."))
        // Firebase issues its own uid; this stub reuses the Google account id, or an empty string
        // when there is none.
        val user = FirebaseUser(account.id ?: "", account.email, account.displayName)
        currentUser = user
        return Task(AuthResult(user), null)
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
