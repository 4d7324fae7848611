/*
 * Shared setup for the SDK tests. It hands each test the Robolectric application with the client
 * key in its meta-data, and it clears the static state that the SDK keeps between tests. It also
 * offers polling helpers, because the SDK starts activities and stores cookies from its own
 * threads.
 */
package co.ixbenia.sdk

import android.app.Application
import android.content.Intent
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import co.ixbenia.sdk.base.SDKBase
import co.ixbenia.sdk.base.SDKBaseListener
import co.ixbenia.sdk.tracker.EventTracker
import co.ixbenia.sdk.validator.ResponseValidator
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The app's side of the tests: its application with a client key, and a listener that records. */
object TestApp {
    const val CLIENT_KEY = "test-client-key"

    /** The application, with the client key in its manifest meta-data; the SDK's static state is reset. */
    fun application(): Application {
        val application = RuntimeEnvironment.getApplication()
        // This is written into Robolectric's package info, so it has to happen before an SDK is
        // built from this application.
        shadowOf(application.packageManager).getInternalMutablePackageInfo(application.packageName)
            .applicationInfo!!.metaData = Bundle().apply { putString("co.ixbenia.sdk.client.key", CLIENT_KEY) }
        ResponseValidator.isCaptchaDisplayed = false
        SDKBase.uncacheAll()
        EventTracker.shared.clearEventList()
        // LocalBroadcastManager keeps a process-wide instance bound to the first context it saw;
        // clearing mInstance makes the next getInstance build one for this test's application.
        ReflectionHelpers.setStaticField(LocalBroadcastManager::class.java, "mInstance", null)
        return application
    }

    /** Waits for the activity that the SDK starts from its validator thread. */
    fun startedActivity(application: Application): Intent {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            // nextStartedActivity removes the Intent it returns, so each started activity is seen
            // only once.
            shadowOf(application).nextStartedActivity?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no activity started")
    }

    /** Waits up to 10 s for what another thread does; the caller asserts the outcome. */
    fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        // At the deadline it returns quietly, and the failure comes from the caller's assertion.
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(10)
    }

    class Listener : SDKBaseListener {
        /**
         * Holds the callbacks in call order, in a thread-safe list because the listener may be
         * called off the test thread.
         */
        val calls = CopyOnWriteArrayList<String>()
        override fun onCaptchaSucceed() { calls.add("succeed") }
        override fun onCaptchaDismissed() { calls.add("dismissed") }
        override fun onCaptchaLoaded() { calls.add("loaded") }
        override fun onCaptchaError() { calls.add("error") }
    }
}
