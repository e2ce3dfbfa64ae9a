/*
 * Resumes or starts coroutines through their interceptor in cancellable mode. If that step throws,
 * the exception fails a given continuation: the caller in resumeCancellably, or the new
 * coroutine's own completion in startCoroutineCancellable.
 */
@file:OptIn(InternalCoroutinesApi::class)

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.resumeCancellableWith

// Fails the continuation, then rethrows the exception to the caller
private fun Continuation<*>.resumeWithException(exception: Throwable) {
    resumeWith(Result.failure(exception))
    // The exception still leaves onFailure after the continuation is failed, so callers see it as
    // well.
    throw exception
}

internal fun Continuation<Unit>.resumeCancellably(caller: Continuation<*>) {
    runCatching {
        this.intercepted().resumeCancellableWith(Result.success(Unit))
    }.onFailure(caller::resumeWithException)
}

internal fun <R, T> (suspend (R) -> T).startCoroutineCancellable(
    receiver: R,
    completion: Continuation<T>,
    onCancellation: ((cause: Throwable) -> Unit)? = null
) {
    runCatching {
        createCoroutineUnintercepted(receiver, completion).intercepted().resumeCancellableWith(Result.success(Unit), onCancellation)
    }.onFailure {
        completion.resumeWithException(it)
    }
}
