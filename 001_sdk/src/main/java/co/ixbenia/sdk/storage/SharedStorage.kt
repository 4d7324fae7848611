package co.ixbenia.sdk.storage

import android.content.Context
import android.content.SharedPreferences
import co.ixbenia.sdk.utils.COOKIES_PREFERENCE_KEY
import co.ixbenia.sdk.utils.IxbeNiaUtils
import co.ixbenia.sdk.utils.SDKLogs
import co.ixbenia.sdk.utils.bracketless

class SharedStorage(context: Context) : Storage {

    private var sharedPreferences: SharedPreferences? =
        context.getSharedPreferences("co.ixbenia.sdk_preferences", Context.MODE_PRIVATE)

    /**
     * An absent key reads as the empty set. A null preferences object gives an empty string, never
     * null. The set's text goes through bracketless before it is returned.
     */
    override fun storedCookie(url: String): String {
        val domain = IxbeNiaUtils().domain(url)
        val id = "${COOKIES_PREFERENCE_KEY}_$domain"
        val set = sharedPreferences?.getStringSet(id, emptySet())
        SDKLogs("Retrieved cookie $set\n for url $url")
        return (set?.toString())?.bracketless() ?: ""
    }

    override fun storeCookie(cookie: String, url: String) {
        // Only values that start with "ixbenia=" after bracketless are kept, so an empty or
        // unrelated value never replaces the stored cookie.
        if (cookie.isNotEmpty() && cookie.bracketless().startsWith("ixbenia=")) {
            val domain = IxbeNiaUtils().domain(url)
            sharedPreferences?.edit()?.apply {
                val id = "${COOKIES_PREFERENCE_KEY}_$domain"
                // Each store replaces the whole set for that domain, leaving exactly one cookie.
                putStringSet(id, setOf(cookie))
                apply()
                SDKLogs("Stored cookie $cookie\nfor url $url")
            }
        }
    }

    /**
     * Example: "ixbenia=abc; Max-Age=3600" gives "abc". If "ixbenia=" is absent, substringAfter
     * keeps the whole string.
     */
    fun cookieValue(url: String): String {
        return storedCookie(url)
            .substringAfter("ixbenia=")
            .substringBefore(";")
    }
}
