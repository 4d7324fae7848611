/*
 * Covers SDKBase without a captcha. A response that is not blocked runs only the success callback
 * and has its ixbenia cookie stored. Cookies are kept one per domain, shared across its
 * subdomains, and cookies with other names are dropped.
 */
package co.ixbenia.sdk

import co.ixbenia.sdk.base.SDKBase
import co.ixbenia.sdk.model.Request
import co.ixbenia.sdk.model.Response
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SDKBaseTest {

    @Test
    fun notBlockedResponseRunsSuccessAndStoresItsCookie() {
        val sdk = SDKBase.Builder().context(TestApp.application()).build()
        val done = CountDownLatch(1)

        sdk.validateResponse(
            Response(200, "{}", mapOf("set-cookie" to listOf("ixbenia=abc; Path=/"))),
            Request("https://shop.example.com/items", emptyMap()),
            { throw AssertionError("no retry expected") },
            { done.countDown() }
        )

        assertTrue(done.await(10, TimeUnit.SECONDS))
        // The whole Set-Cookie value is stored, Path attribute included.
        assertEquals("ixbenia=abc; Path=/", sdk.cookie("https://shop.example.com/items"))
        // The request leaves the cache just after the success callback, on the validator thread
        TestApp.waitUntil { synchronized(SDKBase) { SDKBase.failedRequests.isEmpty() } }
        assertTrue(SDKBase.failedRequests.isEmpty())
    }

    @Test
    fun cookiesAreKeptOnePerDomainAndOnlyIxbeNiaOnes() {
        val sdk = SDKBase.Builder().context(TestApp.application()).build()

        sdk.setCookie("ixbenia=first", "https://api.example.com/a")
        // A cookie with another name is ignored, so the first one stays.
        sdk.setCookie("session=other", "https://api.example.com/a")
        assertEquals("ixbenia=first", sdk.cookie("https://www.example.com/b"))

        sdk.setCookie("ixbenia=second", "https://www.example.com/b")
        // Setting a cookie through one subdomain replaces the one read through another.
        assertEquals("ixbenia=second", sdk.cookie("https://api.example.com/a"))
        assertEquals("", sdk.cookie("https://example.org/"))
    }
}
