/*
 * Sets how the captcha screen reacts to back. fromString and toString round-trip the text sent
 * through intent extras, and null or unknown text maps to BLOCKED.
 */
package co.ixbenia.sdk.model

enum class BackBehavior {
    GO_BACKGROUND,
    BLOCKED,
    GO_BACK;

    companion object {
        fun fromString(value: String?): BackBehavior {
            return when (value) {
                "GO_BACKGROUND" -> GO_BACKGROUND
                "BLOCKED" -> BLOCKED
                "GO_BACK" -> GO_BACK
                else -> BLOCKED
            }
        }
    }

    override fun toString(): String {
        return when (this) {
            GO_BACKGROUND -> "GO_BACKGROUND"
            BLOCKED -> "BLOCKED"
            GO_BACK -> "GO_BACK"
        }
    }
}
