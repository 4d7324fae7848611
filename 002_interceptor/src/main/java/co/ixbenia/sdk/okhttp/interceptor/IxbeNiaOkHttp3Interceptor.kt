package co.ixbenia.sdk.okhttp.interceptor

import android.os.ConditionVariable
import co.ixbenia.sdk.base.SDKBase
import co.ixbenia.sdk.model.Request as IxbeNiaRequest
import co.ixbenia.sdk.model.Response as IxbeNiaResponse
import co.ixbenia.sdk.utils.HTTP_HEADER_COOKIE
import java.io.IOException
import kotlin.concurrent.thread
import okhttp3.Interceptor
import okhttp3.Response as OkHttp3Response

class IxbeNiaOkHttp3Interceptor(private val sdkBase: SDKBase) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): OkHttp3Response {

        // Each call has its own lock and response, so calls running at the same time don't share them.
        // A new lock starts closed, so the SDK's open() can't be undone before block().
        val lock: ConditionVariable = ConditionVariable()

        var response: OkHttp3Response? = null

        var request = chain.request()

        val cookie = sdkBase.cookie(request.url.toString())

        // The Cookie header is added only when the SDK holds a non-blank cookie for this URL;
        // Accept is always set.
        request = if (cookie.isNullOrBlank()) {
            request.newBuilder()
                    .addHeader("Accept", "application/json")
                    .build()
        } else {
            request.newBuilder()
                    .addHeader("Accept", "application/json")
                    .addHeader(HTTP_HEADER_COOKIE, cookie)
                    .build()
        }

        response = chain.proceed(request)

        response?.let {
            sdkBase.validateResponse(
                    // A copy of the body, so the response returned to the app stays readable
                    IxbeNiaResponse(it.code, it.peekBody(Long.MAX_VALUE).string(), it.headers.toMultimap()),
                    IxbeNiaRequest(request.url.toString(), request.headers.toMultimap()),
                    {
                        // Retry the original call in the background
                        thread {
                            // A Call can be executed only once, so the original call is cloned;
                            // the retry's result replaces the response that intercept returns, which
                            // stays the blocked one if the retry fails on the network.
                            response = try { chain.call().clone().execute() } catch (e: IOException) { response }
                            lock.open()
                        }
                    },
                    {
                        lock.open()
                    }
            )
            // Wait until the SDK reports that the response has been handled
            // Blocks the calling thread until the second callback or the retry opens the lock.
            lock.block()
        }

        return response as OkHttp3Response
    }
}
