/*
 * Base for flows: collect passes doCollect an object built from the collector and coroutine
 * context, and releases it in finally.
 */
package flow

import kotlin.coroutines.coroutineContext

abstract class AbstractFlow<T> : Flow<T> {

    public abstract suspend fun doCollect(collector: FlowCollector<T>)

    final override suspend fun collect(collector: FlowCollector<T>) {
        val safeCollector = ic.e_2<T>(collector, coroutineContext)
        try {
            doCollect(safeCollector)
        } finally {
            safeCollector.releaseIntercepted()
        }
    }
}
