/*
 * Drives the captcha path under Robolectric. A 403 with the x-dd-b header goes into
 * validateResponse, which starts CaptchaActivity with an Intent. The test then builds that
 * activity, fires the WebView's page events by hand and calls the JavaScript interface registered
 * as "android" to report a solved captcha. setUp gets a fresh SDK and, through
 * TestApp.application(), resets the shared statics: the captcha-shown flag, the failed-request
 * cache and the event list. Outcomes are read from the recording listener, the retried list and
 * the SDK's cookie store.
 */
package co.ixbenia.sdk

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import co.ixbenia.sdk.base.SDKBase
import co.ixbenia.sdk.captcha.CaptchaActivity
import co.ixbenia.sdk.captcha.IxbeNiaJavascriptInterface
import co.ixbenia.sdk.model.BackBehavior
import co.ixbenia.sdk.model.Request
import co.ixbenia.sdk.model.Response
import co.ixbenia.sdk.validator.ResponseValidator
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CaptchaFlowTest {
    private val requestUrl = "https://shop.example.com/items"
    private val captchaUrl = "https://captcha.example.com/c?cid=1"
    private lateinit var application: Application
    private val listener = TestApp.Listener()
    /**
     * The retry callback fills this list and may run off the test thread, hence the copy-on-write
     * list.
     */
    private val retried = CopyOnWriteArrayList<Request>()
    private lateinit var sdk: SDKBase

    @Before
    fun setUp() {
        application = TestApp.application()
        sdk = SDKBase.Builder().listener(listener).context(application).backBehavior(BackBehavior.GO_BACK).build()
    }

    /**
     * A 403 with x-dd-b and a JSON body holding the captcha URL; the first test shows that URL
     * coming back as the Intent's captcha_url extra.
     */
    private fun blockedResponse() =
        Response(403, "{\"url\": \"$captchaUrl\"}", mapOf("x-dd-b" to listOf("1")))

    /** A blocked response through the SDK: the Intent it starts for CaptchaActivity. */
    private fun block(): Intent {
        // The success callback does nothing, because only retries are recorded here.
        sdk.validateResponse(blockedResponse(), Request(requestUrl, emptyMap()), { retried.add(it) }, {})
        return TestApp.startedActivity(application)
    }

    private fun open(intent: Intent): Pair<CaptchaActivity, WebView> {
        val activity = Robolectric.buildActivity(CaptchaActivity::class.java, intent).setup().get()
        return activity to activity.findViewById<WebView>(R.id.captchaView)!!
    }

    /**
     * Calls the interface method on the test thread, then runs the main looper so that what it
     * posted there (listener calls, finishing the activity) has happened before the caller
     * asserts.
     */
    private fun captchaSuccess(webView: WebView, cookie: String?) {
        (shadowOf(webView).getJavascriptInterface("android") as IxbeNiaJavascriptInterface).onCaptchaSuccess(cookie)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun blockedResponseStartsOneCaptchaAndASolvedOneRetries() {
        val intent = block()
        assertEquals(CaptchaActivity::class.java.name, intent.component!!.className)
        assertEquals(captchaUrl, intent.getStringExtra("captcha_url"))
        assertEquals("GO_BACK", intent.getStringExtra("back_behavior"))
        // The cookie extra carries the cookie stored before the captcha, and none is stored yet
        // here.
        assertEquals("", intent.getStringExtra("cookie"))
        assertEquals(requestUrl, intent.getStringExtra("request_url"))

        // A second blocked response while the captcha is shown starts none
        ResponseValidator(blockedResponse(), Request(requestUrl, emptyMap()), TestApp.CLIENT_KEY)
            .apply { broadcastReceiver = sdk.SDKBroadcastReceiver() }.validate()
        // The first block left isCaptchaDisplayed set, so this validator, wired to the SDK's
        // receiver, starts no second activity.
        assertNull(shadowOf(application).nextStartedActivity)

        val (activity, webView) = open(intent)
        assertEquals(captchaUrl, shadowOf(webView).lastLoadedUrl)
        // Robolectric never finishes a page load, so onPageFinished is called by hand; once the
        // looper runs, it gives the single loaded callback.
        shadowOf(webView).webViewClient.onPageFinished(webView, captchaUrl)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("loaded"), listener.calls)

        captchaSuccess(webView, "ixbenia=solved")
        assertEquals(listOf("loaded", "dismissed", "succeed"), listener.calls)
        // The cookie is read back for another subdomain of the same domain, because a solved
        // cookie is kept per domain.
        assertEquals("ixbenia=solved", sdk.cookie("https://www.example.com/"))
        assertEquals(listOf(requestUrl), retried.map { it.url })
        // The blocked request stayed in failedRequests until its retry, and solving empties the
        // cache.
        assertTrue(SDKBase.failedRequests.isEmpty())
        assertTrue(activity.isFinishing)
        assertFalse(ResponseValidator.isCaptchaDisplayed)
    }

    @Test
    fun requestValidatedWhileTheRetriesRunKeepsItsCallbacks() {
        val validated = CountDownLatch(1)
        // The retry callback validates a new 200 response on a second thread and waits up to 500
        // ms for it. The latch shows that this inner success callback still runs while the outer
        // retry is in progress.
        sdk.validateResponse(blockedResponse(), Request(requestUrl, emptyMap()), {
            // The retried call comes back for validation on another thread, as through the interceptors
            thread { sdk.validateResponse(Response(200, "{}", emptyMap()), Request(requestUrl, emptyMap()), {}, { validated.countDown() }) }.join(500)
        }, {})

        captchaSuccess(open(TestApp.startedActivity(application)).second, "ixbenia=solved")
        assertTrue(validated.await(5, TimeUnit.SECONDS))
    }

    @Test
    fun blankOrUnchangedCookieIsAnError() {
        // With a cookie already stored, the Intent carries it, and the activity can see that a
        // solved cookie equal to it has not changed.
        sdk.setCookie("ixbenia=old", requestUrl)
        val intent = block()
        assertEquals("ixbenia=old", intent.getStringExtra("cookie"))

        // A blank cookie and an unchanged cookie each give dismissed and then error, with no retry
        // and the stored cookie kept.
        captchaSuccess(open(intent).second, " ")
        captchaSuccess(open(intent).second, "ixbenia=old")

        assertEquals(listOf("dismissed", "error", "dismissed", "error"), listener.calls)
        assertTrue(retried.isEmpty())
        assertEquals("ixbenia=old", sdk.cookie(requestUrl))
    }

    @Test
    fun backKeyFollowsTheBackBehaviorAfterTheHistory() {
        val intent = block()

        val (withHistory, historyView) = open(intent)
        // With WebView history, the back key steps back in the page and the back behavior is not
        // used.
        shadowOf(historyView).setCanGoBack(true)
        withHistory.onBackPressed()
        assertEquals(1, shadowOf(historyView).goBackInvocations)

        // GO_BACKGROUND and BLOCKED keep the activity open, and the empty call list below shows
        // they tell the listener nothing.
        for (behavior in listOf(BackBehavior.GO_BACKGROUND, BackBehavior.BLOCKED)) {
            val (activity, _) = open(Intent(intent).putExtra("back_behavior", behavior.toString()))
            activity.onBackPressed()
            assertFalse(activity.isFinishing)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(listener.calls.isEmpty())

        val (goBack, _) = open(intent)
        // Only GO_BACK finishes the activity, reporting dismissed once.
        goBack.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("dismissed"), listener.calls)
        assertTrue(goBack.isFinishing)
    }

    @Test
    fun intentWithoutCaptchaUrlLoadsNothing() {
        // An Intent with no extras still builds the activity; it just loads no page.
        val (_, webView) = open(Intent(application, CaptchaActivity::class.java))
        assertNull(shadowOf(webView).lastLoadedUrl)
    }
}
