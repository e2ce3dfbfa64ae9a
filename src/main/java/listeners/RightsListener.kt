package listeners

/**
 * Told by PlayerRepository when the backend refuses the playback rights.
 */
interface RightsListener {
    /** HTTP 451: the content is restricted for this user; reported as an error by default. */
    fun onRestricted() = onError()

    fun onError()
}
