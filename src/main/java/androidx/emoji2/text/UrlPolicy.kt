package androidx.emoji2.text

import android.net.Uri

/** The one URL policy: https://app.example and its subdomains are the app's own pages. */
object UrlPolicy {
    @JvmStatic
    fun isAppUrl(url: String?): Boolean {
        val uri = Uri.parse(url ?: return false)
        val host = uri.host?.lowercase() ?: return false
        return uri.scheme == "https" && (host == "app.example" || host.endsWith(".app.example"))
    }

    @JvmStatic
    fun allowsSignIn(url: String?): Boolean = isAppUrl(url)

    @JvmStatic
    fun allowsSpeech(url: String?): Boolean = isAppUrl(url)
}
