/*
 * Maps each tracked occurrence kind to an Event with a fixed id, message text and JSON source;
 * only the Float event method is public.
 */
package co.ixbenia.sdk.tracker

enum class EventType(private val value: String) {
    NULL_CONTEXT("empty activityRef"),
    RESPONSE_VALIDATION("response validation"),
    CAPTCHA_SUCCESS("captcha success"),
    TOUCH_DOWN("touch down"),
    TOUCH_UP("touch up"),
    TOUCH_MOVE("touch move");

    private fun message(): String {
        return this.value
    }

    private fun id(): Int {
        return when (this) {
            NULL_CONTEXT -> 0
            RESPONSE_VALIDATION -> 1
            CAPTCHA_SUCCESS -> 2
            // All three touch kinds share id 3, so only the message tells them apart.
            TOUCH_DOWN, TOUCH_UP, TOUCH_MOVE -> 3
        }
    }

    private fun source(x: Int = 0, y: Int = 0): String {
        return when (this) {
            // Touch types carry an {"x","y"} object string; every other type carries the JSON string "sdk".
            TOUCH_DOWN, TOUCH_UP, TOUCH_MOVE -> "{\"x\":$x, \"y\":$y}"
            else -> "\"sdk\""
        }
    }

    private fun event(x: Int = 0, y: Int = 0): Event {
        return Event(id(), message(), source(x, y))
    }

    /**
     * Coordinates are truncated by toInt, so 12.9F becomes 12 and -0.5F becomes 0.
     */
    fun event(x: Float = 0F, y: Float = 0F): Event {
        return event(x.toInt(), y.toInt())
    }
}
