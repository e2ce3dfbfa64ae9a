package listeners

/**
 * Told by PlayerRepository.checkRateLimit when the backend answers HTTP 429.
 */
interface RateLimitListener {
    fun onRateLimited()
}
