/*
 * Adds HTTP digest authentication to OkHttp calls by answering a 401 challenge. The request is
 * first sent unchanged. On a 401, the response's WWW-Authenticate header is fed into a shared
 * DigestScheme, and an Authorization value is computed from the stored credentials and the
 * request's method and URL. The request is then resent with that header. The scheme's challenge
 * state is shared by every request through this interceptor, so parsing the challenge and building
 * the header happen under one lock. If no header can be built, the caller gets the original 401.
 */
package app.services

import timber.log.Timber
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

import org.apache.http.auth.AuthenticationException
import org.apache.http.auth.Credentials
import org.apache.http.auth.MalformedChallengeException
import org.apache.http.auth.UsernamePasswordCredentials
import org.apache.http.impl.auth.DigestScheme
import org.apache.http.message.BasicHeader
import org.apache.http.message.BasicHttpRequest

class DigestAuthInterceptor(username: String, password: String) : Interceptor {

    /**
     * Holds the last parsed challenge between processChallenge and authenticate, so both steps
     * must use the same instance under the lock in buildAuthorization.
     */
    private val digestScheme = DigestScheme()

    private val credentials: Credentials = UsernamePasswordCredentials(username, password)

    override fun intercept(chain: Interceptor.Chain): Response {
        val request: Request = chain.request()
        var response: Response = chain.proceed(request)
        if (response.code == 401) {
            val authHeader = buildAuthorization(response)
            if (authHeader != null) {
                val requestBuilder: Request.Builder = request.newBuilder()
                requestBuilder.addHeader("Authorization", authHeader)
                val newRequest = requestBuilder.build()
                // The earlier response is closed so its connection is released before the chain
                // proceeds again.
                response.close()
                // After the second try in the block below, whatever comes back is returned as is,
                // even another 400 or 401.
                response = chain.proceed(newRequest)
                // one more attempt with the same authorization
                if(response.code == 400 || response.code == 401) {
                    response.close()
                    response = chain.proceed(newRequest)
                }
            }
        }
        return response
    }

    private fun buildAuthorization(response: Response): String? {
        // Locking makes the challenge and the header one step, so a concurrent 401 cannot swap in
        // its own nonce in between.
        return synchronized(digestScheme) {
            // Exceptions are only logged, so generateAuthHeader still runs on whatever state the
            // scheme already holds.
            processChallenge("WWW-Authenticate", response.header("WWW-Authenticate"))
            generateAuthHeader(response)
        }
    }

    private fun generateAuthHeader(response: Response): String? {
        var authorization:String? = null
        // The digest is computed over the method and full URL string of the request that got the
        // 401.
        val basicHttpRequest = BasicHttpRequest(response.request.method, response.request.url.toString())
        try {
            // Any exception leaves authorization null, which makes intercept skip the retry.
            authorization = digestScheme.authenticate(credentials, basicHttpRequest).value
        }
        catch(authException:AuthenticationException) {
            Timber.e("AuthInterceptor: Error generating DIGEST auth header.")
            authException.printStackTrace()
        }
        catch (ex: Exception) {
            Timber.e("AuthInterceptor: Exception:" + ex.toString())
            ex.printStackTrace()
        }
        return authorization
    }

    private fun processChallenge(name: String, value: String?) {
        try {
            digestScheme.processChallenge(BasicHeader(name, value))
        }
        catch(challengeException: MalformedChallengeException) {
            Timber.e("AuthInterceptor: Error processing header " + name + " for DIGEST authentication.")
            challengeException.printStackTrace()
        }
        catch (ex: Exception) {
            Timber.e("AuthInterceptor: Headername: " + name + " - Exception:" + ex.toString())
            ex.printStackTrace()
        }
    }
}
