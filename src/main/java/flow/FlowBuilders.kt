package flow

/**
 * Each collect of the returned flow reruns block from the start.
 */
public fun <T> flow(block: suspend FlowCollector<T>.() -> Unit): Flow<T> = BlockFlow(block)
