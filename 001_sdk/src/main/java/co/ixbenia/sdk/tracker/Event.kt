/*
 * Holds one tracked event and renders it as a JSON object string.
 */
package co.ixbenia.sdk.tracker

import java.util.Date

data class Event(val id: Int, val message: String, val source: String, val date: Long = Date().time) {

    fun json(): String {
        // The source is inserted unquoted, so it must already be valid JSON text.
        return "{" +
                "\"id\":" + this.id +
                ", " +
                "\"message\":\"" + this.message + "\"" +
                ", " +
                "\"source\":" + this.source +
                ", " +
                "\"date\":" + this.date +
                "}"
    }
}
