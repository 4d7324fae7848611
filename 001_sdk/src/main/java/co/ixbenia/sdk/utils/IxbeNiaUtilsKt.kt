/*
 * Small string helpers plus a debug logger gated by the verbose flag in SDKBase.
 */
@file:JvmName("IxbeNiaUtilsKt")

package co.ixbenia.sdk.utils

import android.util.Log

import co.ixbenia.sdk.base.SDKBase

fun String?.valueOrBlank() = this ?: ""

fun String.bracketless(): String {
    var copy = this
    // Shorter strings are returned unchanged, so a lone [ keeps its bracket.
    if (this.length >= 2) {
        copy = copy.replace("[", "")
        copy = copy.replace("]", "")
    }
    return copy
}

fun SDKLogs(message: String) {
    if (SDKBase.activeVerboseLogger.get()) {
        Log.d(LOG_TAG, message)
    }
}
