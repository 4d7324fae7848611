/*
 * Stand-in for the IxbeNia event API (https://api-sdk.ixbenia.co/sdk/), which can't be had here.
 * It serves HTTPS on 127.0.0.1 (port 443 by default) with a certificate for api-sdk.ixbenia.co made
 * when it starts; stubs/hosts, given to the JVM as jdk.net.hosts.file, points the name at it.
 * Each upload's form is kept for the caller to read and answered with a new {"cookie": "ixbenia=..."}.
 */
package co.ixbenia.stubs

import java.io.Closeable
import java.net.InetAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import javax.net.ssl.HttpsURLConnection
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

class IxbeNiaApiStandIn : Closeable {

    /** One upload: the posted form and the cookie minted for it */
    data class Upload(val form: Map<String, String>, val cookie: String)

    /** Every upload received, in order */
    val uploads = LinkedBlockingQueue<Upload>()

    private val certificate = HeldCertificate.Builder().addSubjectAlternativeName(HOST).build()
    /** The server itself, for a caller that changes how it answers */
    val server = MockWebServer()

    /** Starts serving and makes this JVM's HTTPS connections trust the stand-in's certificate. */
    fun start(port: Int = 443): IxbeNiaApiStandIn {
        val serverCertificates = HandshakeCertificates.Builder().heldCertificate(certificate).build()
        server.useHttps(serverCertificates.sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.method != "POST" || request.path != "/sdk/") return MockResponse().setResponseCode(404)
                val form = request.body.readUtf8().split("&").filter { it.isNotEmpty() }.associate {
                    URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
                }
                val cookie = "ixbenia=" + UUID.randomUUID()
                uploads.add(Upload(form, cookie))
                return MockResponse().setHeader("Content-Type", "application/json").setBody("{\"cookie\": \"$cookie\"}")
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        val clientCertificates = HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build()
        HttpsURLConnection.setDefaultSSLSocketFactory(clientCertificates.sslSocketFactory())
        return this
    }

    override fun close() = server.shutdown()

    companion object {
        const val HOST = "api-sdk.ixbenia.co"
    }
}
