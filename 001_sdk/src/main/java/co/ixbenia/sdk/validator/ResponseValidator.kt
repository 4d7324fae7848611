/*
 * Validates the response to an SDK request and either shows a captcha or reports success. It first
 * needs the application context: without it the request is dropped from SDKBase.failedRequests,
 * otherwise any set-cookie header is stored and tracking data is logged. A 401 or 403 carrying an
 * "x-dd-b" header is treated as blocked and the body's "url" is passed to CaptchaDisplayer. Every
 * other response runs the request's success callback and is uncached. broadcastReceiver must be
 * assigned before a blocked response arrives.
 */
package co.ixbenia.sdk.validator

import android.content.Context
import android.util.Log
import co.ixbenia.sdk.base.SDKBase
import co.ixbenia.sdk.captcha.CaptchaDisplayer
import co.ixbenia.sdk.model.BackBehavior
import co.ixbenia.sdk.model.Request
import co.ixbenia.sdk.model.Response
import co.ixbenia.sdk.storage.SharedStorage
import co.ixbenia.sdk.tracker.EventTracker
import co.ixbenia.sdk.tracker.EventType
import co.ixbenia.sdk.utils.LOG_TAG
import co.ixbenia.sdk.utils.SDKLogs
import org.json.JSONObject

class ResponseValidator(
    private val response: Response,
    private val request: Request,
    private val clientKey: String,
    private val backBehavior: BackBehavior = BackBehavior.BLOCKED
) {

    fun validate() {
        Log.i(LOG_TAG, "Validating request ${request.url}")

        val context = SDKBase.applicationRef?.get()

        if (context == null) {
            EventTracker.shared.addEvent(EventType.NULL_CONTEXT.event())
            Log.d(LOG_TAG, "Activity reference is null")
            // Without a context the request is dropped from the failed requests
            synchronized(SDKBase) { SDKBase.failedRequests.remove(request.uniqueIdentifier()) }
            return
        } else {
            SDKBase.applicationRef?.get()?.let { application ->
                storeSetCookie(application.applicationContext)
            }
        }

        // Send the tracking data for this response
        sendTrackingData()

        // Check for blocking status
        val responseHeaders = response.headers
        val isBlocked = responseHeaders?.keys?.contains("x-dd-b") ?: false
        // Both checks must hold: a 403 without "x-dd-b", or "x-dd-b" on a 200, takes the success
        // path.
        val isUserBlockedOrSuspicious = response.responseCode == 401 || response.responseCode == 403

        SDKLogs("x-dd-b header: ${responseHeaders?.get("x-dd-b")} for request url${request.url}")

        if (isBlocked && isUserBlockedOrSuspicious) {
            Log.d(LOG_TAG, "Blocked request by IxbeNia ${request.url}")

            // Locking the companion makes the check-then-set of the shared flag atomic, so two
            // blocked responses can't both show a captcha.
            synchronized(Companion) {
                if (!isCaptchaDisplayed) {
                    response.data?.let { responseBody ->
                        SDKLogs("blocked response body $responseBody for request ${request.url}")

                        // A body that isn't a JSON object, or one without "url", throws
                        // JSONException here, leaving the flag false.
                        val jsonBlockedResponse = JSONObject(responseBody)

                        CaptchaDisplayer(
                            jsonBlockedResponse["url"].toString(),
                            request.url,
                            backBehavior
                        ).onDisplayCaptcha(broadcastReceiver)

                        isCaptchaDisplayed = true
                    }

                    if (response.data == null) Log.e(LOG_TAG, "Unexpected response type")
                } else {
                    SDKLogs("A captcha challenge is already displayed. Captcha cannot be shown for request ${request.url}")
                    // Returning here also skips the RESPONSE_VALIDATION event below.
                    return
                }
            }
        } else {
            // Inform the developer that the request is not blocked
            synchronized(SDKBase) { SDKBase.successCallbacks[request.uniqueIdentifier()] }?.invoke(request)
            // Uncache the request as its processing is finished
            SDKBase.uncache(request)
        }

        EventTracker.shared.addEvent(EventType.RESPONSE_VALIDATION.event())
    }

    private fun storeSetCookie(context: Context) {
        response.headers?.get("set-cookie")?.let {
            SharedStorage(context)
                .storeCookie(it.toString(), request.url)
        }
    }

    private fun sendTrackingData() {
        EventTracker.shared.log(request, clientKey)
    }

    companion object {
        /**
         * Shared by every validator and never reset in this class.
         */
        var isCaptchaDisplayed = false
    }

    lateinit var broadcastReceiver: SDKBase.SDKBroadcastReceiver

}
