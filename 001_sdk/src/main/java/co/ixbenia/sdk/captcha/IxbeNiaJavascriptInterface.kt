package co.ixbenia.sdk.captcha

import android.webkit.JavascriptInterface

/**
 * A javascript interface to be able to listen to events from IxbeNia Javascript
 */
internal class IxbeNiaJavascriptInterface(private val listener: IxbeNiaJavascriptInterfaceListener?) {
    internal interface IxbeNiaJavascriptInterfaceListener {
        fun onCaptchaSuccess(cookie: String?)
    }

    /**
     * Without this annotation the method is not visible to the page's JavaScript.
     */
    @JavascriptInterface
    fun onCaptchaSuccess(cookie: String?) {
        // Calls are dropped when no listener was given.
        listener?.onCaptchaSuccess(cookie)
    }
}
