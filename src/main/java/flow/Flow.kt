package flow

/**
 * Out variance lets a Flow of a subtype be used as a Flow of its supertype.
 */
interface Flow<out T> {

    /**
     * Accepts given [collector] and emits values into it.
     */
    suspend fun collect(collector: FlowCollector<T>)
}
