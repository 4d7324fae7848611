/*
 * Runs the whole app flow once. Gestures are recorded on a View, and an OkHttp call through the
 * interceptor is blocked by the local backend. The SDK opens a captcha activity, and the cookie
 * from the page is passed to the JavaScript interface. The blocked call is then retried and its
 * result printed. The event upload and the SDK's resulting cookie are printed last. Both servers
 * are opened with use, so they close even when a step throws, the backend before the API.
 */
package co.ixbenia.example

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import co.ixbenia.sdk.R
import co.ixbenia.sdk.base.SDKBase
import co.ixbenia.sdk.base.SDKBaseListener
import co.ixbenia.sdk.model.BackBehavior
import co.ixbenia.sdk.okhttp.interceptor.IxbeNiaOkHttpInterceptor
import co.ixbenia.stubs.IxbeNiaApiStandIn
import co.ixbenia.stubs.ProtectedBackendStandIn
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * What an app writes to use the SDK, run under Robolectric as Android's stand-in, against the
 * stand-ins of stubs/ for the app's protected backend and for the IxbeNia API. It prints what
 * happens and asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() = IxbeNiaApiStandIn().start().use { api ->
        ProtectedBackendStandIn().start().use { backend -> app(backend.url("/items"), api) }
    }

    private fun app(itemsUrl: String, api: IxbeNiaApiStandIn) {
        val application = RuntimeEnvironment.getApplication()

        // The app's part: the SDK with a listener, gestures on a view, the interceptor in the client
        val sdk = SDKBase.Builder()
            .listener(object : SDKBaseListener {
                override fun onCaptchaLoaded() = println("listener: captcha loaded")
                override fun onCaptchaDismissed() = println("listener: captcha dismissed")
                override fun onCaptchaSucceed() = println("listener: captcha succeeded")
                override fun onCaptchaError() = println("listener: captcha error")
            })
            .context(application)
            .backBehavior(BackBehavior.GO_BACK)
            .activateVerboseLogger(true)
            .build()

        val view = View(application)
        sdk.logGesture(view)
        val now = SystemClock.uptimeMillis()
        // Three events 50 ms apart, each 40 px lower: down at y 100 and time +0, move at 140 and
        // +50, up at 180 and +100.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).forEachIndexed { i, action ->
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50L * i, action, 100f, 100f + 40 * i, 0))
        }

        val client = OkHttpClient.Builder().addInterceptor(IxbeNiaOkHttpInterceptor(sdk)).build()
        println("app: GET $itemsUrl")
        // The call runs on a worker thread because it waits inside the interceptor until the
        // captcha is solved.
        val call = Executors.newSingleThreadExecutor().submit<String> {
            client.newCall(Request.Builder().url(itemsUrl).build()).execute().use { "${it.code} ${it.body!!.string()}" }
        }

        // Android's part: the captcha screen that the SDK opened, its WebView loading the page
        var started = shadowOf(application).nextStartedActivity
        // Polls up to 500 times at 20 ms, about 10 s, for the Intent the SDK starts; if none
        // arrives, started!! throws.
        for (wait in 1..500) { if (started != null) break; Thread.sleep(20); started = shadowOf(application).nextStartedActivity }
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(started!!.component!!.className) as Class<Activity>, started).setup().get()
        val webView = activity.findViewById<WebView>(R.id.captchaView)!!
        val captchaUrl = shadowOf(webView).lastLoadedUrl
        println("captcha screen: loading $captchaUrl")
        // The WebView here runs no script, so the page is fetched with a plain client to read the
        // cookie its script would pass.
        val page = OkHttpClient().newCall(Request.Builder().url(captchaUrl).build()).execute().use { it.body!!.string() }
        // Called by hand so the listener gets its loaded callback.
        shadowOf(webView).webViewClient.onPageFinished(webView, captchaUrl)
        shadowOf(Looper.getMainLooper()).idle()
        // The page's script: android.onCaptchaSuccess(cookie)
        val cookie = Regex("onCaptchaSuccess\\(\"([^\"]*)\"\\)").find(page)!!.groupValues[1]
        val android = shadowOf(webView).getJavascriptInterface("android")
        android.javaClass.getMethod("onCaptchaSuccess", String::class.java).invoke(android, cookie)
        shadowOf(Looper.getMainLooper()).idle()

        // Waits up to 30 s for the retried call's code and body.
        println("app: ${call.get(30, TimeUnit.SECONDS)}")
        // poll gives null after 10 s if no upload came, and then only the final cookie is printed.
        api.uploads.poll(10, TimeUnit.SECONDS)?.let { upload ->
            println("IxbeNia API stand-in: events ${upload.form["events"]}, answered ${upload.cookie}")
            val deadline = System.currentTimeMillis() + 5_000
            // The SDK stores the answered cookie on another thread, so this waits up to 5 s for
            // the cookie kept for the items URL to equal it.
            while (sdk.cookie(itemsUrl) != upload.cookie && System.currentTimeMillis() < deadline) Thread.sleep(20)
        }
        println("SDK cookie: ${sdk.cookie(itemsUrl)}")
    }
}
