package co.ixbenia.sdk.captcha

import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import co.ixbenia.sdk.base.SDKBase
import co.ixbenia.sdk.model.BackBehavior
import co.ixbenia.sdk.storage.SharedStorage
import co.ixbenia.sdk.tracker.EventTracker
import co.ixbenia.sdk.tracker.EventType
import co.ixbenia.sdk.utils.ARG_BACK_BEHAVIOR
import co.ixbenia.sdk.utils.ARG_CAPTCHA_URL
import co.ixbenia.sdk.utils.ARG_COOKIE
import co.ixbenia.sdk.utils.ARG_REQUEST_URL
import co.ixbenia.sdk.utils.BROADCAST_ACTION

/**
 *
 * CaptchaDisplayer is the class responsible for opening the [CaptchaActivity] for a given request.
 * It takes responsibility for setting up an Intent with necessary data (captcha url, back behavior, original request url, stored cookie if any ...) and
 * providing it to the activity start method
 *
 */
internal class CaptchaDisplayer(
    private val captchaUrl: String,
    private val requestURL: String,
    private val backBehavior: BackBehavior
){
    /**
     * Display the [CaptchaActivity] for the given [requestURL].
     * Try to send the activity with the stored cookie of the corresponding request (if exists)
     *
     * @param captchaReceiver a receiver which gets the "CAPTCHA_RESULT" events from the [CaptchaActivity].
     */

    fun onDisplayCaptcha(captchaReceiver: SDKBase.SDKBroadcastReceiver?){
        // Without a live application reference nothing is shown and no receiver is registered.
        val application = SDKBase.applicationRef?.get() ?: return
        val applicationContext = application.applicationContext ?: return
        val intent = Intent(applicationContext, CaptchaActivity::class.java)
        // NEW_TASK is required because the activity is started from the application context rather
        // than an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        intent.putExtra(ARG_CAPTCHA_URL, captchaUrl)
        intent.putExtra(ARG_BACK_BEHAVIOR, backBehavior.toString())
        intent.putExtra(ARG_COOKIE, loadCookie())
        intent.putExtra(ARG_REQUEST_URL, requestURL)
        applicationContext.applicationContext?.apply {
            startActivity(intent)
        }
        val filter = IntentFilter(BROADCAST_ACTION)

        // Unregistering first keeps the same receiver from being registered twice when the captcha
        // is shown again.
        captchaReceiver?.let {
            LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(it)
        }

        // A null receiver throws here, after the activity has already been started.
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(captchaReceiver!!, filter)
    }

    /***
     * Get the cookie associated to a given request if exists.
     *
     * @return the cookie in a String form
     */
    private fun loadCookie(): String { // Cannot be NULL!

        // An empty string is returned rather than null because CaptchaActivity stops in onCreate
        // when the "cookie" extra is missing.
        val application = SDKBase.applicationRef?.get() ?: run {
            EventTracker.shared.addEvent(EventType.NULL_CONTEXT.event())
            return ""
        }
        val storage = SharedStorage(application.applicationContext)
        return storage.storedCookie(requestURL)
    }
}
