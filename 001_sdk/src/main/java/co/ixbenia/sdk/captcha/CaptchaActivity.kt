/*
 * Shows a captcha page in a fullscreen WebView and reports each outcome as a local broadcast with
 * BROADCAST_ACTION that carries the request url, so receivers can match it to a request. onCreate
 * reads the captcha url, previous cookie, back behavior and request url from the intent, then
 * onDisplayCaptcha wires the WebView and loads the page. The page's "android" bridge call ends the
 * screen with OK or ERROR. Back presses first walk the WebView history, then follow the back
 * behavior.
 */
package co.ixbenia.sdk.captcha

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.StrictMode
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import co.ixbenia.sdk.R
import co.ixbenia.sdk.model.BackBehavior
import co.ixbenia.sdk.utils.ARG_BACK_BEHAVIOR
import co.ixbenia.sdk.utils.ARG_CAPTCHA_RESULT
import co.ixbenia.sdk.utils.ARG_CAPTCHA_URL
import co.ixbenia.sdk.utils.ARG_COOKIE
import co.ixbenia.sdk.utils.ARG_REQUEST_URL
import co.ixbenia.sdk.utils.BROADCAST_ACTION
import co.ixbenia.sdk.utils.RESULT_CANCELED
import co.ixbenia.sdk.utils.RESULT_ERROR
import co.ixbenia.sdk.utils.RESULT_LOADED
import co.ixbenia.sdk.utils.RESULT_OK

/**
 * IxbeNia's CaptchaActivity class is basically an Activity with a fullscreen WebView. It displays a captcha challenge after a request has been challenged.
 *
 *
 * The WebView loads the captcha url. The page reports a resolved challenge through the "android" javascript interface, passing the new cookie.
 * CaptchaActivity then sends a "CAPTCHA_RESULT" broadcast informing about the event and finishes itself.
 *
 * If the user presses the back key while the WebView cannot go back, the configured [BackBehavior] applies. With [BackBehavior.GO_BACK],
 * CaptchaActivity sends the "CAPTCHA_RESULT" broadcast with a canceled "captcha_result" status and finishes.
 */
internal class CaptchaActivity : Activity() {
    private lateinit var url: String
    private lateinit var requestCookie: String
    /**
     * Stays BLOCKED if onCreate returns before reading the extra.
     */
    private var backBehavior = BackBehavior.BLOCKED
    private lateinit var requestUrl: String
    /**
     * Stays null when onCreate returns early, and onBackPressed then does nothing.
     */
    private var webView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.captcha_activity)

        // onDisplayCaptcha runs only when all three required strings are present, so the lateinit
        // fields read by it and its callbacks are always set by then.
        url = intent.extras?.getString(ARG_CAPTCHA_URL) ?: return
        requestCookie = intent.getStringExtra(ARG_COOKIE) ?: return
        // A missing or unknown value becomes BLOCKED.
        backBehavior = BackBehavior.fromString(intent.getStringExtra(ARG_BACK_BEHAVIOR))
        requestUrl = intent.getStringExtra(ARG_REQUEST_URL) ?: return

        webView = findViewById(R.id.captchaView)

        onDisplayCaptcha()
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface", "JavascriptInterface")
    fun onDisplayCaptcha() {
        webView?.settings?.javaScriptEnabled = true
        val policy = StrictMode.allowThreadDiskWrites()
        StrictMode.setThreadPolicy(policy)

        webView?.webViewClient = object : WebViewClient() {
            // This runs for every page that finishes in this WebView, including later navigations,
            // so LOADED can be broadcast more than once.
            override fun onPageFinished(
                view: WebView?,
                url: String?
            ) {
                super.onPageFinished(view, url)
                val intent = Intent().apply {
                    action = BROADCAST_ACTION
                    putExtra(ARG_CAPTCHA_RESULT, RESULT_LOADED)
                    putExtra(ARG_REQUEST_URL, requestUrl)
                }
                LocalBroadcastManager.getInstance(this@CaptchaActivity).sendBroadcast(intent)
            }
        }

        val listener = object : IxbeNiaJavascriptInterface.IxbeNiaJavascriptInterfaceListener {
            // WebView calls bridge methods on its own background thread, not the main thread.
            override fun onCaptchaSuccess(cookie: String?) {
                // OK requires a non-blank cookie that differs from the one passed in. If the page
                // returns the same cookie it was given, the result is ERROR.
                if (!cookie.isNullOrBlank() && cookie != requestCookie) {
                    val intent = Intent().apply {
                        action = BROADCAST_ACTION
                        putExtra(ARG_CAPTCHA_RESULT, RESULT_OK)
                        putExtra(ARG_COOKIE, cookie)
                        putExtra(ARG_REQUEST_URL, requestUrl)
                    }
                    LocalBroadcastManager.getInstance(this@CaptchaActivity).sendBroadcast(intent)
                    finish()
                    // Keeps the ERROR broadcast below from also being sent.
                    return
                }

                val intent = Intent().apply {
                    action = BROADCAST_ACTION
                    // The cookie is passed through as received and may be null or blank.
                    putExtra(ARG_CAPTCHA_RESULT, RESULT_ERROR)
                    putExtra(ARG_COOKIE, cookie)
                    putExtra(ARG_REQUEST_URL, requestUrl)
                }
                LocalBroadcastManager.getInstance(this@CaptchaActivity).sendBroadcast(intent)
                finish()
            }
        }

        // The interface must be added before loadUrl, because a newly added bridge only becomes
        // visible to the page on the next load.
        webView?.addJavascriptInterface(IxbeNiaJavascriptInterface(listener), "android")
        webView?.loadUrl(url)
    }

    override fun onBackPressed() {
        val webView = webView ?: return

        // In-page history takes priority over the configured back behavior.
        if (webView.canGoBack()) {
            webView.goBack()
            return
        }

        when (backBehavior) {
            BackBehavior.GO_BACKGROUND -> {
                // Sends the whole task to the background even if this is not its root. No
                // broadcast is sent and the activity stays alive.
                moveTaskToBack(true)
            }
            // The press is consumed and the captcha stays on screen.
            BackBehavior.BLOCKED -> {
            }
            BackBehavior.GO_BACK -> {
                webView.stopLoading()
                val intent = Intent().apply {
                    action = BROADCAST_ACTION
                    putExtra(ARG_CAPTCHA_RESULT, RESULT_CANCELED)
                    putExtra(ARG_REQUEST_URL, requestUrl)
                }
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
                finish()
            }
        }
    }
}
