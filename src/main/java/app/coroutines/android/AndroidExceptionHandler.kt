/*
 * Coroutine exception handler that, only on API levels 26 and 27, looks up Thread's public static
 * getUncaughtExceptionPreHandler by reflection, caches it, and passes the exception to the handler
 * it returns. On any other level, or when no handler is found, it does nothing.
 */
package app.coroutines.android

import android.os.Build
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

internal class AndroidExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

    /**
     * Holds this as a "not looked up yet" marker. After the first lookup it holds the Method or
     * null, so a failed lookup is not retried.
     */
    @Volatile
    private var _preHandler: Any? = this

    private fun getPreHandler(): Method? {
        val preHandler = _preHandler
        if (preHandler !== this) return preHandler as Method?
        return try {
            Thread::class.java.getDeclaredMethod("getUncaughtExceptionPreHandler")
                .takeIf { Modifier.isPublic(it.modifiers) && Modifier.isStatic(it.modifiers) }
        } catch (exception: Throwable) {
            null
        }.also { _preHandler = it }
    }

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        val preHandler = if (Build.VERSION.SDK_INT in 26..27) getPreHandler() else null
        (preHandler?.invoke(null) as? Thread.UncaughtExceptionHandler)?.uncaughtException(
            Thread.currentThread(), exception
        )
    }
}
