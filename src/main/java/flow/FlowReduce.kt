package flow

import java.util.NoSuchElementException
import kotlinx.coroutines.flow.internal.AbortFlowException

/**
 * Terminal flow operator that returns the first element emitted by the flow and then cancels flow's collection.
 * Throws [NoSuchElementException] if the flow was empty.
 */
suspend fun <T> Flow<T>.first(): T {
    // Stays identical to this object only if nothing was emitted, which the identity check below
    // turns into NoSuchElementException.
    var result: Any? = ic.d_2.a
    val collector = object : FlowCollector<T> {

        override suspend fun emit(value: T) {
            result = value
            // Throw an exception to break out of the upstream flow and thus avoid redundant collection
            throw AbortFlowException(this)
        }
    }

    // An abort thrown from emit ends collect early; result is already set.
    try {
        collect(collector)
    } catch (e: AbortFlowException) {
        ic.b_2.a(e, collector)
    }

    if (result === ic.d_2.a) {
        throw NoSuchElementException("Expected at least one element")
    }

    @Suppress("UNCHECKED_CAST")
    return result as T
}
