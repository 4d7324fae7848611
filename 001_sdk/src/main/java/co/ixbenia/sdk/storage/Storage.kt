/*
 * Reads and stores cookie strings keyed by a request URL.
 */
package co.ixbenia.sdk.storage

interface Storage {
    fun storedCookie(url: String): String?
    fun storeCookie(cookie: String, url: String)
}
