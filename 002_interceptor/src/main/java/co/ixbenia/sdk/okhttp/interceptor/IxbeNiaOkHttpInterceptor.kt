package co.ixbenia.sdk.okhttp.interceptor

import android.os.ConditionVariable
import co.ixbenia.sdk.base.SDKBase
import co.ixbenia.sdk.model.Request as CoreRequest
import co.ixbenia.sdk.model.Response as CoreResponse
import co.ixbenia.sdk.utils.SDKLogs
import kotlin.concurrent.thread
import okhttp3.Interceptor
import okhttp3.Response

class IxbeNiaOkHttpInterceptor(
    private val sdkBase: SDKBase
) : Interceptor {
    /**
     * Kept as a field so the retry lambda can replace the response this method returns.
     */
    private var response: Response? = null
    private var lock = ConditionVariable()

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()

        val ixbeniaCookie = sdkBase.cookie(originalRequest.url.toString())
        var newRequest = originalRequest.newBuilder()
            .addHeader("Accept", "application/json")

        // A null or blank cookie adds no Cookie header.
        if (!ixbeniaCookie.isNullOrBlank()) {
            newRequest = newRequest.addHeader("Cookie", ixbeniaCookie)
        }
        val request = newRequest.build()

        SDKLogs("request cookie headers ${request.headers("Cookie")} \n for request url ${request.url}")
        response = chain.proceed(request)
        response?.let { response ->
            SDKLogs("response set-cookie ${response.headers("set-cookie")}\n for request url ${request.url}")
            // Closed before the validation starts, so the SDK's open() can't come first and be undone
            lock.close()

            sdkBase.validateResponse(
                response = CoreResponse(
                    response.code,
                    // A copy of the body, so the response returned to the app stays readable
                    response.peekBody(Long.MAX_VALUE).string(),
                    response.headers.toMultimap()
                ),
                request = CoreRequest(
                    request.url.toString(),
                    request.headers.toMultimap()
                ),
                retryCallback = {
                    thread {
                        // The retry clones the call and runs it on a new thread, and its result
                        // replaces the stored response, so the retried response is returned when a
                        // retry runs.
                        this@IxbeNiaOkHttpInterceptor.response = chain.call().clone().execute()
                        SDKLogs("Retried request code ${this.response?.code} \nfor request url ${it.url} with uniqueIdentifier ${it.uniqueIdentifier()}")
                    }
                },
                successCallback = {
                    lock.open()
                }
            )
            // Block until the SDK reports that handling of this response is finished.
            // This waits with no timeout until successCallback opens the lock.
            lock.block()
        }

        return response as Response
    }
}
