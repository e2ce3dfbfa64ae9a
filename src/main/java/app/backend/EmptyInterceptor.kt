/*
 * Passes every request down the chain untouched and returns its response.
 */
package app.backend

import okhttp3.Interceptor
import okhttp3.Response

class EmptyInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        return chain.proceed(chain.request())
    }
}
