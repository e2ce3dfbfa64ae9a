/*
 * Calls a listener when the system broadcasts a close-system-dialogs intent whose reason extra is
 * "homekey" or "recentapps". setListener must run before register, since the receiver is created
 * only there and register does nothing without it; unregister swallows the
 * IllegalArgumentException thrown when the receiver is not registered.
 */
package app.download

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import app.logging.Logger

class SystemDialogReceiverRegistrar(mContext: Context) {
    private val context = mContext
    private val filter = IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
    private var receiver: HomeKeyReceiver? = null
    private var listener: (() -> Unit)? = null // the method to call when home is pressed

    companion object {
    }

    inner class HomeKeyReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Intent.ACTION_CLOSE_SYSTEM_DIALOGS) {
                val reason = intent.getStringExtra("reason")
                if (reason != null) {
                    if (listener == null) return
                    // Broadcasts without a reason extra, or with any other reason, are ignored.
                    if (reason == "homekey" || reason == "recentapps") {
                        listener!!()
                    }
                }
            }
        }
    }

    fun setListener(listener: () -> Unit) {
        this.listener = listener
        // The receiver is kept across unregister, so register can be called again later; a newer
        // listener simply replaces the old one.
        if (receiver == null) receiver = HomeKeyReceiver()
    }

    fun register() {
        if (receiver != null) context.registerReceiver(receiver, filter)
    }

    fun unregister() {
        if (receiver != null) try {
            context.unregisterReceiver(receiver)
        } catch (e: IllegalArgumentException) {
            Logger.d(e)
        }
    }
}
