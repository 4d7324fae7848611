/*
 * Renders the auth flag and info map as quoted strings inside a JSON-like text.
 */
package co.ixbenia.sdk.model

import java.util.Locale

data class CameraData(
    private val auth: Boolean,
    private val info: Map<String, String>?
) {
    fun json(): String {
        return String.format(
            Locale.getDefault(),
            "{\"auth\":\"$auth\", \"info\":\"$info\"}"
        )
    }
}
