/*
 * Recovers from an IllegalArgumentException that mentions a URL and is raised further down the
 * chain. It logs the stored cache file for that URL, then removes that URL's entries, or clears
 * the whole cache when none match. It then proceeds once more, and a second failure propagates to
 * the caller.
 */
package app.backend

import timber.log.Timber
import java.io.File
import okhttp3.Cache
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.internal.io.FileSystem
import okio.buffer

// Retries a request once after an IllegalArgumentException mentioning the url,
// evicting the matching cache entry first (or flushing the cache if none matches).
class CacheDeborkifier(private val cache: Cache) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        return try {
            chain.proceed(request)
        } catch (e: IllegalArgumentException) {
            // Exceptions with no message, or without "url" in it, are rethrown untouched.
            if (e.message != null && e.message!!.contains("url", ignoreCase = true)) {
                val url = request.url
                Timber.e(e, "CacheDeborkifier: Caught and trying to mitigate caching issue for $url")

                val deleted = evictEntry(url, e)

                Timber.i("CacheDeborkifier: Cache deleted = $deleted")

                chain.proceed(request)
            } else {
                throw e
            }
        }
    }

    /**
     * The entry file is read before eviction, since eviction removes it. Returns whether an exact
     * URL match was removed.
     */
    private fun evictEntry(url: HttpUrl, e: Throwable): Boolean {
        val cacheBody = readCachedBody(url)
        val evicted = evictMatching(url)
        logCacheEntry(cacheBody, e)
        return evicted
    }

    private fun evictMatching(url: HttpUrl): Boolean {
        val urlString = url.toString()

        Timber.i("CacheDeborkifier: Searching for matching url: $urlString")

        var deleteCache = false

        // Full URL strings are compared exactly, so a different query string does not match.
        // remove() drops each matching entry from the cache.
        val urls = cache.urls()
        while (urls.hasNext()) {
            val cachedUrl = urls.next()

            if (cachedUrl == urlString) {
                Timber.i("CacheDeborkifier: Found matching URL")
                deleteCache = true

                Timber.i("CacheDeborkifier: Evicting cache entry.")
                urls.remove()
            }
        }

        if (!deleteCache) {
            Timber.i("CacheDeborkifier: No matching URL found.")

            // With no match the whole cache is cleared, losing every stored response.
            cache.evictAll()
        }

        return deleteCache
    }

    private fun readCachedBody(url: HttpUrl): String {
        val urlKey = Cache.key(url)
        val cacheDirectory = cache.directory
        // The file name is the cache key plus ".0". Returns empty text when the file does not
        // exist.
        val entryFile = File(cacheDirectory, urlKey + ".0")
        if (!entryFile.exists()) return ""
        val cachedResponse = FileSystem.SYSTEM.source(entryFile).buffer()
        return cachedResponse.use { it -> it.readUtf8() }
    }

    private fun logCacheEntry(s: String, e: Throwable) {
        Timber.e("CacheDeborkifier: *** CACHE ENTRY START ***")
        Timber.i("CacheDeborkifier: $s")
        Timber.e("CacheDeborkifier: *** CACHE ENTRY END ***")
        Timber.d(e)
    }
}
