package co.ixbenia.sdk.okhttp.interceptor

import android.os.ConditionVariable
import co.ixbenia.sdk.base.SDKBase
import co.ixbenia.sdk.model.Request as CoreRequest
import co.ixbenia.sdk.model.Response as CoreResponse
import co.ixbenia.sdk.utils.HTTP_HEADER_COOKIE
import co.ixbenia.sdk.utils.SDKLogs
import java.io.IOException
import kotlin.concurrent.thread
import okhttp3.Interceptor
import okhttp3.Response

class IxbeNiaOkHttpInterceptor(
    private val sdkBase: SDKBase
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // Kept for this call alone, as calls run at the same time; the retry lambda can replace
        // the response this method returns. A new lock starts closed.
        var response: Response? = null
        val lock = ConditionVariable()
        val originalRequest = chain.request()

        val ixbeniaCookie = sdkBase.cookie(originalRequest.url.toString())
        var newRequest = originalRequest.newBuilder()
            .addHeader("Accept", "application/json")

        // A null or blank cookie adds no Cookie header.
        if (!ixbeniaCookie.isNullOrBlank()) {
            newRequest = newRequest.addHeader(HTTP_HEADER_COOKIE, ixbeniaCookie)
        }
        val request = newRequest.build()

        SDKLogs("request cookie headers ${request.headers(HTTP_HEADER_COOKIE)} \n for request url ${request.url}")
        response = chain.proceed(request)
        response?.let { proceeded ->
            SDKLogs("response set-cookie ${proceeded.headers("set-cookie")}\n for request url ${request.url}")

            sdkBase.validateResponse(
                response = CoreResponse(
                    proceeded.code,
                    // A copy of the body, so the response returned to the app stays readable
                    proceeded.peekBody(Long.MAX_VALUE).string(),
                    proceeded.headers.toMultimap()
                ),
                request = CoreRequest(
                    request.url.toString(),
                    request.headers.toMultimap()
                ),
                retryCallback = {
                    thread {
                        // The retry clones the call and runs it on a new thread, and its result
                        // replaces the stored response, so the retried response is returned when a
                        // retry runs; a retry that fails on the network leaves the blocked one.
                        response = try { chain.call().clone().execute() } catch (e: IOException) { response }
                        SDKLogs("Retried request code ${response?.code} \nfor request url ${it.url} with uniqueIdentifier ${it.uniqueIdentifier()}")
                        lock.open()
                    }
                },
                successCallback = {
                    lock.open()
                }
            )
            // Block until the SDK reports that handling of this response is finished.
            // This waits with no timeout until successCallback or the retry opens the lock.
            lock.block()
        }

        return response as Response
    }
}
