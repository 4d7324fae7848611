/*
 * Runs both interceptor classes through the same two scenarios, using a real OkHttp client against
 * a local MockWebServer. In the first, responses that are not blocked pass through readable, and a
 * cookie set by one response is sent on the next request. In the second, the server answers 403
 * with x-dd-b until the expected cookie arrives. The captcha the SDK opens is solved through the
 * WebView while the call waits on another thread, and the retried response is checked. The fields
 * are built per test instance, so each test gets a fresh server, fresh static state and a fresh
 * SDK.
 */
package co.ixbenia.sdk.okhttp.interceptor

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import co.ixbenia.sdk.R
import co.ixbenia.sdk.TestApp
import co.ixbenia.sdk.base.SDKBase
import co.ixbenia.sdk.model.BackBehavior
import java.net.InetAddress
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InterceptorTest {
    /**
     * Port 0 lets the OS choose a free port, and server.url builds URLs with it.
     */
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
    private val application = TestApp.application()
    private val sdk = SDKBase.Builder().listener(TestApp.Listener()).context(application).backBehavior(BackBehavior.GO_BACK).build()

    @After
    fun tearDown() = server.shutdown()

    private fun client(interceptor: Interceptor) = OkHttpClient.Builder().addInterceptor(interceptor).build()

    private fun call(client: OkHttpClient, path: String = "/items") = client.newCall(Request.Builder().url(server.url(path)).build()).execute()

    private fun notBlockedCallsAreReadableAndCarryTheCookie(interceptor: Interceptor) {
        server.enqueue(MockResponse().setHeader("Set-Cookie", "ixbenia=first").setBody("one"))
        server.enqueue(MockResponse().setResponseCode(201).setBody("two"))
        val client = client(interceptor)

        call(client).use { assertEquals(200, it.code); assertEquals("one", it.body!!.string()) }
        call(client).use { assertEquals(201, it.code); assertEquals("two", it.body!!.string()) }

        val first = server.takeRequest()
        // The interceptor has added an Accept header, and the first request has no Cookie because
        // nothing is stored yet.
        assertEquals("application/json", first.getHeader("Accept"))
        assertNull(first.getHeader("Cookie"))
        // The second request carries the cookie that the first response set.
        assertEquals("ixbenia=first", server.takeRequest().getHeader("Cookie"))
    }

    @Test
    fun okHttpInterceptorReturnsTheResponse() = notBlockedCallsAreReadableAndCarryTheCookie(IxbeNiaOkHttpInterceptor(sdk))

    @Test
    fun okHttp3InterceptorReturnsTheResponse() = notBlockedCallsAreReadableAndCarryTheCookie(IxbeNiaOkHttp3Interceptor(sdk))

    /** The blocked calls wait on other threads while the captcha that the SDK starts is solved through its WebView. */
    private fun solvedCaptchaRetriesTheBlockedCall(interceptor: Interceptor) {
        server.dispatcher = object : Dispatcher() {
            // Answers by path and Cookie header together. Each path succeeds only with the cookie
            // its scenario solves, and any other pair, including the first call, gets the 403
            // pointing to /captcha.
            override fun dispatch(request: RecordedRequest) = when (request.path to request.getHeader("Cookie")) {
                "/other" to null -> MockResponse().setBody("other")
                "/items" to "ixbenia=solved" -> MockResponse().setBody("welcome")
                "/gone" to "ixbenia=again" -> MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                else -> MockResponse().setResponseCode(403).setHeader("x-dd-b", "1")
                    .setBody("{\"url\": \"${server.url("/captcha")}\"}")
            }
        }
        val client = client(interceptor)

        fun solve(path: String, cookie: String, whileBlocked: () -> Unit = {}): Pair<Int, String> {
            // The call runs on its own thread, since it waits inside the interceptor until the
            // captcha ends.
            val pending = Executors.newSingleThreadExecutor().submit<Pair<Int, String>> {
                call(client, path).use { it.code to it.body!!.string() }
            }
            val intent = TestApp.startedActivity(application)
            // Runs once the activity has started, while the blocked call is still waiting.
            whileBlocked()
            @Suppress("UNCHECKED_CAST")
            val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
            val webView = Robolectric.buildActivity(activityClass, intent).setup().get().findViewById<WebView>(R.id.captchaView)!!
            assertEquals(server.url("/captcha").toString(), shadowOf(webView).lastLoadedUrl)
            val android = shadowOf(webView).getJavascriptInterface("android")
            // Invoked by reflection with a String argument, so the interface's type is not needed
            // here.
            android.javaClass.getMethod("onCaptchaSuccess", String::class.java).invoke(android, cookie)
            // Running the main looper lets the success handling posted there finish and release
            // the waiting call.
            shadowOf(Looper.getMainLooper()).idle()
            return pending.get(10, TimeUnit.SECONDS)
        }

        // Another call through the same interceptor while one waits gets its own response
        assertEquals(200 to "welcome", solve("/items", "ixbenia=solved") {
            call(client, "/other").use { assertEquals("other", it.body!!.string()) }
        })
        // A retry that fails on the network gives back the blocked response
        assertEquals(403, solve("/gone", "ixbenia=again").first)
    }

    @Test
    fun okHttpInterceptorRetriesAfterTheCaptcha() = solvedCaptchaRetriesTheBlockedCall(IxbeNiaOkHttpInterceptor(sdk))

    @Test
    fun okHttp3InterceptorRetriesAfterTheCaptcha() = solvedCaptchaRetriesTheBlockedCall(IxbeNiaOkHttp3Interceptor(sdk))
}
