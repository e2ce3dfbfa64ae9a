package testing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Runs [block] in a coroutine on the main thread, as a screen does, turning the main looper until it ends. */
fun <T> await(block: suspend CoroutineScope.() -> T): T {
    var result: Result<T>? = null
    CoroutineScope(Dispatchers.Main).launch { result = runCatching { block() } }
    check(Host.runUntil { result != null }) { "the coroutine did not finish" }
    return result!!.getOrThrow()
}
