package co.ixbenia.sdk.okhttp.interceptor

import android.os.ConditionVariable
import co.ixbenia.sdk.base.SDKBase
import co.ixbenia.sdk.model.Request as IxbeNiaRequest
import co.ixbenia.sdk.model.Response as IxbeNiaResponse
import kotlin.concurrent.thread
import okhttp3.Interceptor
import okhttp3.Response as OkHttp3Response

class IxbeNiaOkHttp3Interceptor(private val sdkBase: SDKBase) : Interceptor {

    private var lock: ConditionVariable = ConditionVariable()

    private var response: OkHttp3Response? = null

    override fun intercept(chain: Interceptor.Chain): OkHttp3Response {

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
                    .addHeader("Cookie", cookie)
                    .build()
        }

        response = chain.proceed(request)

        response?.let {
            // Closed before the validation starts, so the SDK's open() can't come first and be undone
            lock.close()
            sdkBase.validateResponse(
                    // A copy of the body, so the response returned to the app stays readable
                    IxbeNiaResponse(it.code, it.peekBody(Long.MAX_VALUE).string(), it.headers.toMultimap()),
                    IxbeNiaRequest(request.url.toString(), request.headers.toMultimap()),
                    {
                        // Retry the original call in the background
                        thread {
                            // A Call can be executed only once, so the original call is cloned;
                            // the retry's result replaces the field that intercept returns.
                            response = chain.call().clone().execute()
                        }
                    },
                    {
                        lock.open()
                    }
            )
            // Wait until the SDK reports that the response has been handled
            // Blocks the calling thread until the second callback opens the lock.
            lock.block()
        }

        return response as OkHttp3Response
    }
}
