/*
 * Starts a suspend block on the current thread without dispatching and delivers its outcome to a
 * continuation or to the caller. startUndispatched wraps the completion, resumes it only when the
 * block finishes without suspending, and sends any throw to it as a failure. undispatchedResult
 * passes a non-suspended result through a0 and returns, converts or throws what comes back.
 */
package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.h_2
import kotlinx.coroutines.c2_2
import kotlinx.coroutines.internal.g0_2
import kotlinx.coroutines.internal.z_2

@Suppress("UNCHECKED_CAST")
internal fun <R, T> (suspend (R) -> T).startUndispatched(receiver: R, completion: Continuation<T>) {
    val actualCompletion = h_2.a(completion)
    runCatching {
        // Runs the block on the current thread within the completion's context
        val context = completion.context
        // The returned value is kept so that the finally block hands it back to g0_2.a even if the
        // start throws.
        val oldValue = g0_2.c(context, null)
        try {
            startCoroutineUninterceptedOrReturn(receiver, actualCompletion)
        } finally {
            g0_2.a(context, oldValue)
        }
    }.onSuccess {
        // Completed without suspending: resume with the result right away
        if (it !== COROUTINE_SUSPENDED) actualCompletion.resumeWith(Result.success(it as T))
    }.onFailure {
        // A throw from the start or from the finally step reaches the wrapped completion and is
        // not propagated.
        actualCompletion.resumeWith(Result.failure(it))
    }
}

internal fun <T, R> undispatchedResult(
    coroutine: z_2<T>,
    receiver: R,
    block: suspend R.() -> T
): Any? {
    val result = try {
        // A synchronous throw becomes a kotlinx.coroutines.z_2 value, so it goes through a0 like a
        // normal result.
        block.startCoroutineUninterceptedOrReturn(receiver, coroutine)
    } catch (e: Throwable) {
        kotlinx.coroutines.z_2(e)
    }
    return if (result === COROUTINE_SUSPENDED) {
        result
    } else {
        val resultAfterEffect = coroutine.a0(result)
        // A c2_2.b result from a0 is reported to the caller as COROUTINE_SUSPENDED.
        if (resultAfterEffect === c2_2.b) {
            COROUTINE_SUSPENDED
        } else if (resultAfterEffect is kotlinx.coroutines.z_2) {
            // When a0 returns a kotlinx.coroutines.z_2, its field a is thrown to the caller.
            throw resultAfterEffect.a
        } else {
            c2_2.h(resultAfterEffect)
        }
    }
}
