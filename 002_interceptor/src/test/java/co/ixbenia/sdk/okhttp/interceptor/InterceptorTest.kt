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
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
    private val application = TestApp.application()
    private val sdk = SDKBase.Builder().listener(TestApp.Listener()).context(application).backBehavior(BackBehavior.GO_BACK).build()

    @After
    fun tearDown() = server.shutdown()

    private fun client(interceptor: Interceptor) = OkHttpClient.Builder().addInterceptor(interceptor).build()

    private fun call(client: OkHttpClient) = client.newCall(Request.Builder().url(server.url("/items")).build()).execute()

    private fun notBlockedCallsAreReadableAndCarryTheCookie(interceptor: Interceptor) {
        server.enqueue(MockResponse().setHeader("Set-Cookie", "ixbenia=first").setBody("one"))
        server.enqueue(MockResponse().setResponseCode(201).setBody("two"))
        val client = client(interceptor)

        call(client).use { assertEquals(200, it.code); assertEquals("one", it.body!!.string()) }
        call(client).use { assertEquals(201, it.code); assertEquals("two", it.body!!.string()) }

        val first = server.takeRequest()
        assertEquals("application/json", first.getHeader("Accept"))
        assertNull(first.getHeader("Cookie"))
        assertEquals("ixbenia=first", server.takeRequest().getHeader("Cookie"))
    }

    @Test
    fun okHttpInterceptorReturnsTheResponse() = notBlockedCallsAreReadableAndCarryTheCookie(IxbeNiaOkHttpInterceptor(sdk))

    @Test
    fun okHttp3InterceptorReturnsTheResponse() = notBlockedCallsAreReadableAndCarryTheCookie(IxbeNiaOkHttp3Interceptor(sdk))

    @Test
    fun solvedCaptchaReturnsTheRetriedResponse() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.getHeader("Cookie") == "ixbenia=solved") MockResponse().setBody("welcome")
                else MockResponse().setResponseCode(403).setHeader("x-dd-b", "1")
                    .setBody("{\"url\": \"${server.url("/captcha")}\"}")
        }
        val client = client(IxbeNiaOkHttpInterceptor(sdk))
        val pending = Executors.newSingleThreadExecutor().submit<Pair<Int, String>> {
            call(client).use { it.code to it.body!!.string() }
        }

        // The captcha screen that the SDK starts, and the page's call through its WebView
        val intent = TestApp.startedActivity(application)
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        val webView = Robolectric.buildActivity(activityClass, intent).setup().get().findViewById<WebView>(R.id.captchaView)!!
        assertEquals(server.url("/captcha").toString(), shadowOf(webView).lastLoadedUrl)
        val android = shadowOf(webView).getJavascriptInterface("android")
        android.javaClass.getMethod("onCaptchaSuccess", String::class.java).invoke(android, "ixbenia=solved")
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(200 to "welcome", pending.get(10, TimeUnit.SECONDS))
        assertNull(server.takeRequest().getHeader("Cookie"))
        assertEquals("ixbenia=solved", server.takeRequest().getHeader("Cookie"))
    }
}
