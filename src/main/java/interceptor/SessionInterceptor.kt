package interceptor

import com.vellevik.lib_base.utils.VzanSPUtils
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sends the login session cookie, the stored key named with the user's encrypted id as its value
 * (as the web pages get it), with each request that carries no Cookie of its own.
 */
class SessionInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val key = VzanSPUtils.getKey()
        if (key.isEmpty() || request.header("Cookie") != null) {
            return chain.proceed(request)
        }
        return chain.proceed(request.newBuilder().header("Cookie", "$key=${VzanSPUtils.getEncryId()}").build())
    }
}
