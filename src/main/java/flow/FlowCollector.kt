package flow

/**
 * In variance lets a collector of a supertype receive a flow of any subtype.
 */
interface FlowCollector<in T> {

    /**
     * Collects a value emitted by [flow].
     */
    suspend fun emit(value: T)
}
