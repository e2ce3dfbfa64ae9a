/*
 * Builds the main-thread dispatcher once by passing a Handler on the main Looper to
 * HandlerContext; any exception during construction leaves mainDispatcher null. createHandler
 * prefers an asynchronous Handler: Handler.createAsync on API 28 and above. Below that it uses the
 * (Looper, Callback, Boolean) constructor found by reflection, and falls back to a plain Handler
 * when that constructor is absent.
 */
package app.coroutines.android

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import java.lang.reflect.Constructor

internal object MainDispatcherLoader {

    val mainDispatcher: AbstractMainDispatcher? =
        runCatching {
            HandlerContext(
                createHandler(
                    Looper.getMainLooper(),
                    async = true
                )
            )
        }
            .getOrNull()

    fun createHandler(looper: Looper, async: Boolean): Handler {
        if (!async) return Handler(looper)
        if (Build.VERSION.SDK_INT >= 28) {
            return Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
                .invoke(null, looper) as Handler
        }
        // Older platforms: use the hidden (Looper, Callback, async) constructor when it exists
        val constructor: Constructor<Handler> = try {
            Handler::class.java
                .getDeclaredConstructor(Looper::class.java, Handler.Callback::class.java, Boolean::class.java)
        } catch (e: NoSuchMethodException) {
            return Handler(looper)
        }
        return constructor.newInstance(looper, null, true)
    }

    @Volatile
    private var choreographer: Choreographer? = null
}
