package interceptor

import com.vellevik.lib_base.utils.VzanSPUtils
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sends the logged-in user's token as "Authorization: Bearer <token>" with each API request that
 * does not already name an Authorization.
 */
class RequestHeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val token = VzanSPUtils.getToken()
        if (token.isNullOrEmpty() || request.header("Authorization") != null) {
            return chain.proceed(request)
        }
        return chain.proceed(request.newBuilder().header("Authorization", "Bearer $token").build())
    }
}
