package app.services

import timber.log.Timber
import kc.c0_2
import kc.e0_2
import kc.x_2

import org.apache.http.auth.AuthenticationException
import org.apache.http.auth.Credentials
import org.apache.http.auth.MalformedChallengeException
import org.apache.http.auth.UsernamePasswordCredentials
import org.apache.http.impl.auth.DigestScheme
import org.apache.http.message.BasicHeader
import org.apache.http.message.BasicHttpRequest

/**
 * Only a 401 answer starts the digest exchange. Any other response is returned unchanged, and a
 * 401 passes through as is when no header can be built.
 */
class DigestAuthInterceptor(username: String, password: String) : x_2 {

    /**
     * A single scheme per interceptor keeps the last processed challenge, so every header is built
     * from the most recent 401.
     */
    private val digestScheme = DigestScheme()

    private val credentials: Credentials = UsernamePasswordCredentials(username, password)

    override fun a(chain: x_2.a_2): e0_2 {
        val request: c0_2 = chain.h()
        var response: e0_2 = chain.a(request)
        if (response.j() == 401) {
            val authHeader = buildAuthorization(response)
            if (authHeader != null) {
                val requestBuilder: c0_2.a_2 = request.i()
                requestBuilder.a("Authorization", authHeader)
                val newRequest = requestBuilder.b()
                // The first response is closed before the chain is called again, so only one
                // response stays open.
                response.close()
                response = chain.a(newRequest)
                // one more attempt with the same authorization
                if(response.j() == 400 || response.j() == 401) {
                    response.close()
                    response = chain.a(newRequest)
                }
            }
        }
        return response
    }

    private fun buildAuthorization(response: e0_2): String? {
        // The challenge has to be processed before the header is generated, because the scheme
        // builds the header from that challenge.
        processChallenge("WWW-Authenticate", response.I("WWW-Authenticate"))
        return generateAuthHeader(response)
    }

    private fun generateAuthHeader(response: e0_2): String? {
        var authorization:String? = null
        // The header is computed for the method and URI of the request that received the 401.
        val basicHttpRequest = BasicHttpRequest(response.z0().h(), response.z0().k().toString())
        try {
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
        // Null when generating the header throws. The caller then returns the 401 response.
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
