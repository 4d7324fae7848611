package co.ixbenia.sdk.base

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import android.view.View
import co.ixbenia.sdk.model.BackBehavior
import co.ixbenia.sdk.model.Request
import co.ixbenia.sdk.model.Response
import co.ixbenia.sdk.storage.SharedStorage
import co.ixbenia.sdk.tracker.EventTracker
import co.ixbenia.sdk.tracker.EventType
import co.ixbenia.sdk.utils.ARG_CAPTCHA_RESULT
import co.ixbenia.sdk.utils.ARG_COOKIE
import co.ixbenia.sdk.utils.ARG_REQUEST_URL
import co.ixbenia.sdk.utils.CLIENT_KEY_NAME
import co.ixbenia.sdk.utils.LOG_TAG
import co.ixbenia.sdk.utils.RESULT_CANCELED
import co.ixbenia.sdk.utils.RESULT_ERROR
import co.ixbenia.sdk.utils.RESULT_LOADED
import co.ixbenia.sdk.utils.RESULT_OK
import co.ixbenia.sdk.utils.SDKLogs
import co.ixbenia.sdk.validator.ResponseValidator
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

/**
 * This class is the SDK base to setup an integration manually with all needed information like
 * - the BackBehavior the SDK takes
 *
 * @param listener your listener which conforms to [SDKBaseListener]
 * @param application your application
 * @param backBehavior the BackBehavior to follow, BLOCKED is default value
 * @param activeVerboseLogger for developers flows purpose,
 * Indicates if the SDK must activate the verbose logs
 */
class SDKBase(
    val listener: SDKBaseListener?,
    val application: Application?,
    var backBehavior: BackBehavior = BackBehavior.BLOCKED,
    var activeVerboseLogger: Boolean = false
) {

    init {
        // Companion state is shared by all instances. Each new SDKBase replaces the application
        // reference and the verbose flag for every instance.
        SDKBase.applicationRef = WeakReference(application)
        SDKBase.activeVerboseLogger.set(this.activeVerboseLogger)
    }

    companion object {

        var applicationRef: WeakReference<Application>? = null
        var activeVerboseLogger = AtomicBoolean(false)
        /**
         * These three maps share keys and are always added to, removed from and cleared together,
         * under the companion's lock, as validator threads and the main thread use them.
         */
        var failedRequests = mutableMapOf<String, Request>()
        var retryCallbacks = mutableMapOf<String, (Request) -> Unit>()
        var successCallbacks = mutableMapOf<String, (Request) -> Unit>()

        @Synchronized
        fun cache(request: Request, retryCallback: ((Request) -> Unit), notBlockedCallback: ((Request) -> Unit)) {
            // Entries are keyed by uniqueIdentifier. A second request with the same identifier
            // replaces the earlier request and both its callbacks.
            failedRequests[request.uniqueIdentifier()] = request
            retryCallbacks[request.uniqueIdentifier()] = retryCallback
            successCallbacks[request.uniqueIdentifier()] = notBlockedCallback
        }

        @Synchronized
        fun uncache(request: Request) {
            failedRequests.remove(request.uniqueIdentifier())
            retryCallbacks.remove(request.uniqueIdentifier())
            successCallbacks.remove(request.uniqueIdentifier())
        }

        @Synchronized
        fun uncacheAll() {
            failedRequests.clear()
            retryCallbacks.clear()
            successCallbacks.clear()
        }
    }

    // One receiver per SDK: CaptchaDisplayer unregisters it before registering it again
    private val captchaReceiver = SDKBroadcastReceiver()

    fun validateResponse(response: Response, request: Request, retryCallback: ((Request) -> Unit), successCallback: ((Request) -> Unit)) {
        // Caching happens before the validator thread starts, so the request is already registered
        // when validation runs.
        cache(request, retryCallback, successCallback)

        // The client key is read inside the new thread. A missing key therefore throws on that
        // thread, not on the caller's.
        kotlin.concurrent.thread {
            val validator = ResponseValidator(
                response = response,
                request = request,
                clientKey = clientKey(),
                backBehavior = backBehavior
            )
            validator.broadcastReceiver = captchaReceiver

            validator.validate()
        }
    }

    /**
     * Reads the client side key from the AndroidManifest meta-data of the application
     *
     * @return the client side key
     */
    internal fun clientKey(): String {
        return if (application != null) {
            val appInfos = application.packageManager.getApplicationInfo(application.packageName, PackageManager.GET_META_DATA)
            // A meta-data value that is present but not a String makes this cast throw
            // ClassCastException.
            val clientSide = appInfos.metaData?.get(CLIENT_KEY_NAME) as String?

            clientSide ?: throw NullPointerException("[IxbeNia] Missing IxbeNiaKey (Your client side key) in your AndroidManifest")
        } else {
            throw NullPointerException("[IxbeNia] Missing IxbeNiaKey (Your client side key) in your AndroidManifest")
        }
    }

    // ----  Measure Devices Gestures
    /**
     * This method setup the gesture logger on the view
     *
     * @param view your screen interface we want to observe
     */
    fun logGesture(view: View) {
        // Replaces any touch listener already set on the view.
        view.setOnTouchListener(EventTracker.shared.gestureListener())
    }

    /**
     * This method get the stored Cookies for the given URL
     *
     * @param url Cookies are stored per URLs to send the good one on each request
     */
    fun cookie(url: String): String? {
        // Returns null when no application was given.
        return application?.applicationContext?.let { context ->
            SharedStorage(context).storedCookie(url)
        }
    }

    /**
     * This method set the Cookie for the given URL
     *
     * @param cookie your cookie string
     * @param url the URL assigned to the Cookie
     */
    fun setCookie(cookie: String, url: String) {
        application?.applicationContext?.let { context ->
            SharedStorage(context).storeCookie(cookie, url)
        }
    }

    // ---- Captcha Callback ----

    inner class SDKBroadcastReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent or null extras gives a null result. A missing key gives 0. Both fall
            // into the else branch and count as a dismissal.
            val result: Int? = intent?.extras?.getInt(ARG_CAPTCHA_RESULT, RESULT_CANCELED)
            val cookie: String? = intent?.extras?.getString(ARG_COOKIE)
            val requestUrl: String? = intent?.extras?.getString(ARG_REQUEST_URL)

            when (result) {
                RESULT_LOADED -> {
                    listener?.onCaptchaLoaded()
                    SDKLogs("Captcha loaded for request url $requestUrl")
                }
                else -> {
                    // Any result other than "loaded" means the captcha is no longer displayed
                    ResponseValidator.isCaptchaDisplayed = false
                    listener?.onCaptchaDismissed()
                    // Any result other than 1, -1 or 2 only clears the displayed flag and reports
                    // a dismissal.
                    when (result) {
                        RESULT_OK -> {
                            listener?.onCaptchaSucceed()
                            SDKLogs("Captcha succeed for request url $requestUrl")
                            // Add to cookie and retry all failed Requests
                            if (application != null && cookie != null) {
                                // Only cookies with the "ixbenia=" prefix trigger retries. Any
                                // other cookie leaves the failed requests cached.
                                if (cookie.startsWith("ixbenia=")) {
                                    Log.d(LOG_TAG, "Resolved captcha with cookie $cookie")
                                    retryFailedRequests(cookie)
                                    EventTracker.shared.addEvent(EventType.CAPTCHA_SUCCESS.event())
                                }
                            }
                        }
                        RESULT_ERROR -> {
                            SDKLogs("Captcha error for request url $requestUrl")
                            listener?.onCaptchaError()
                        }
                    }
                }
            }
        }

        // Holds the cache's lock, so a retried call that comes back for validation on another
        // thread is cached after the clear below, not during the loop or wiped by the clear.
        private fun retryFailedRequests(cookie: String) = synchronized(SDKBase) {
            if (failedRequests.isNotEmpty() && application != null) {
                // Cached requests sit in an insertion-ordered map, so the cookie is stored only
                // under the URL of the earliest cached request. It is not stored per retried URL.
                failedRequests[failedRequests.keys.first()]?.let { firstFailedRequest ->
                    val context = application.applicationContext
                    SharedStorage(context).storeCookie(cookie, firstFailedRequest.url)
                }

                for (request in failedRequests.values) {
                    // Fire retry Callback from developer
                    retryCallbacks[request.uniqueIdentifier()]?.invoke(request)
                    SDKLogs("Retried request ${request.url} with uniqueIdentifier ${request.uniqueIdentifier()}")
                }

                // Clears every cached request and callback after retrying. The stored success
                // callbacks are never invoked on this path.
                uncacheAll()
            }
        }
    }

    // ---- Builder ----

    data class Builder(
        private var listener: SDKBaseListener? = null,
        private var application: Application? = null,
        private var backBehavior: BackBehavior = BackBehavior.BLOCKED,
        private var activeVerboseLogger: Boolean = false
    ) {
        fun listener(listener: SDKBaseListener) = apply { this.listener = listener }
        /**
         * A null application is accepted here, but validateResponse will then fail when it reads
         * the client key.
         */
        fun context(application: Application?) = apply { this.application = application }
        fun backBehavior(backBehavior: BackBehavior) = apply { this.backBehavior = backBehavior }
        fun activateVerboseLogger(activeLogger: Boolean) = apply { this.activeVerboseLogger = activeLogger }

        fun build(): SDKBase {
            return SDKBase(
                listener = this.listener,
                application = this.application,
                backBehavior = this.backBehavior,
                activeVerboseLogger = this.activeVerboseLogger
            )
        }
    }

}
