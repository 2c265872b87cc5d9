// Stand-in for the Google sign-in service, which can't be had here: every request is answered
// as signed out (no ID token), so the project's sign-in bridge runs end to end.
package signin

import android.content.Context

object SignInService {
    suspend fun requestIdToken(context: Context, clientId: String, nonce: String): String? = null
}
