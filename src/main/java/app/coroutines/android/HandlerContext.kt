package app.coroutines.android

import android.os.Handler
import android.os.Looper
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.InternalCoroutinesApi

/**
 * Runs blocks by posting them to [handler]; the [immediate] one runs them at once when already on
 * the handler's looper.
 */
@OptIn(InternalCoroutinesApi::class)
internal class HandlerContext(
    private val handler: Handler,
    private val invokeImmediately: Boolean = false
) : AbstractMainDispatcher() {

    override val immediate: HandlerContext = if (invokeImmediately) this else HandlerContext(handler, true)

    override fun isDispatchNeeded(context: CoroutineContext): Boolean =
        !invokeImmediately || Looper.myLooper() != handler.looper

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        handler.post(block)
    }

    override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) {
        val block = Runnable { continuation.resume(Unit) }
        // Capped so that uptime plus delay cannot overflow in the handler.
        handler.postDelayed(block, timeMillis.coerceAtMost(Long.MAX_VALUE / 2))
        continuation.invokeOnCancellation { handler.removeCallbacks(block) }
    }
}
