/*
 * Runs its stored block against the collector again on every collection.
 */
package flow

internal class BlockFlow<T>(
    private val block: suspend FlowCollector<T>.() -> Unit
) : AbstractFlow<T>() {
    override suspend fun doCollect(collector: FlowCollector<T>) {
        collector.block()
    }
}
