/*
 * Holds a url with multi-valued headers.
 */
package co.ixbenia.sdk.model

data class Request(
    val url: String,
    val headers: Map<String, List<String>>
) {
    fun userAgent(): String {
        // The exact key "User-Agent" is looked up. A missing or empty list gives "".
        val values = headers["User-Agent"] ?: return ""

        if (values.isNotEmpty()) {
            return values[0]
        }
        return ""
    }

    fun uniqueIdentifier(): String {
        // Uses an identity hash, so equal copies can differ.
        return System.identityHashCode(this).toString()
    }
}
