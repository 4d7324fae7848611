package co.ixbenia.sdk.base

/**
 * This class is the listener of the base interface to setup its own method when the captcha
 * - loaded
 * - dismissed
 * - succeed
 * - with error(s)
 */
interface SDKBaseListener {

    /**
     * Called after onCaptchaDismissed and before the failed requests are retried.
     */
    fun onCaptchaSucceed()

    fun onCaptchaDismissed()

    fun onCaptchaLoaded()

    fun onCaptchaError()
}
