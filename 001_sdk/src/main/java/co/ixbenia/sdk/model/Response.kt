/*
 * Holds a status code, an optional body and optional headers.
 */
package co.ixbenia.sdk.model

data class Response(val responseCode: Int,
                    val data: String?,
                    val headers: Map<String, Any>?) {
}
