/*
 * Adds an integer density to Point's x and y.
 */
package co.ixbenia.sdk.model

import android.graphics.Point

data class ScreenSize(
    val density: Int
) : Point() {
}
