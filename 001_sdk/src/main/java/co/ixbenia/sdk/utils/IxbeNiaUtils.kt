/*
 * Turns a parameter map into a URL-encoded body and reduces a URL to its last two host labels; the
 * two methods share no state.
 */
package co.ixbenia.sdk.utils

import java.io.UnsupportedEncodingException
import java.net.URI
import java.net.URLEncoder

class IxbeNiaUtils {
    @Throws(UnsupportedEncodingException::class)
    fun encodedTrackingBody(params: Map<String, Any>?): String {
        val result = StringBuilder()
        var first = true

        if (params != null) {
            for ((key, value) in params) {
                if (first) first = false else result.append("&")
                result.append(URLEncoder.encode(key, "UTF-8"))
                result.append("=")
                // Values go through toString and UTF-8 encoding, so a map of a to "x y" gives
                // a=x+y.
                result.append(URLEncoder.encode(value.toString(), "UTF-8"))
            }
        }

        return result.toString()
    }

    fun domain(url: String): String {
        if (url.isEmpty()) {
            return ""
        }
        // The URI constructor throws on malformed input; an empty string returns before it is
        // reached.
        val domain = URI(url).host
        val components = domain.split(".").toTypedArray()
        return if (components.size == 1) {
            components[0]
        } else {
            // A host sub.example.com gives example.com, while a single-label host such as
            // localhost is returned whole.
            components[components.size - 2] + "." + components[components.size - 1]
        }
    }
}
