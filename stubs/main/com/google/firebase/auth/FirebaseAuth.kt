// Stand-in for Firebase sign-in: not rebuilt. A start or a test signs a user in by setting
// currentUser; the user's ID token names the account at the web API.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

/** A signed-in user; a null token stands for one whose token can't be had. */
class FirebaseUser(private val idToken: String?) {
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> =
        if (idToken != null) Tasks.forResult(GetTokenResult(idToken))
        else Tasks.forException(IllegalStateException("no ID token"))
}

class GetTokenResult(val token: String?)
