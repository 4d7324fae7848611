/*
 * Stand-in for an app's backend behind the IxbeNia protection, for the README's example.
 * Plain HTTP on 127.0.0.1. GET /items answers 403 with the x-dd-b header and {"url": <captcha page>}
 * to a request without a cookie that it minted, and 200 to one with such a cookie. GET /captcha is
 * the captcha page: it mints a new cookie and hands it to the page's android.onCaptchaSuccess.
 */
package co.ixbenia.stubs

import java.io.Closeable
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class ProtectedBackendStandIn : Closeable {

    private val server = MockWebServer()
    private val minted = ConcurrentHashMap.newKeySet<String>()

    fun start(): ProtectedBackendStandIn {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.requestUrl?.encodedPath) {
                "/items" ->
                    if (request.headers.values("Cookie").flatMap { it.split(";") }.any { it.trim() in minted }) {
                        MockResponse().setHeader("Content-Type", "application/json").setBody("{\"items\": [\"tea\", \"cake\"]}")
                    } else {
                        MockResponse().setResponseCode(403).setHeader("x-dd-b", "1")
                            .setHeader("Content-Type", "application/json")
                            .setBody("{\"url\": \"${server.url("/captcha")}\"}")
                    }
                "/captcha" -> {
                    val cookie = "ixbenia=" + UUID.randomUUID()
                    minted.add(cookie)
                    MockResponse().setHeader("Content-Type", "text/html")
                        .setBody("<html><body><script>android.onCaptchaSuccess(\"$cookie\");</script></body></html>")
                }
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    fun url(path: String) = server.url(path).toString()

    override fun close() = server.shutdown()
}
