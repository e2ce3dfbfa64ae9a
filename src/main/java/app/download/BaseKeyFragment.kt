/*
 * Abstract fragment giving subclasses a title and optional hooks for being shown or hidden, back
 * presses, key events and offset changes; every default ignores them and reports nothing handled.
 */
package app.download

import android.view.KeyEvent
import androidx.fragment.app.Fragment

abstract class BaseKeyFragment : Fragment() {

    abstract val title: String

    open fun onShown() {
        // Do nothing by default.
    }

    open fun onHidden() {
        // Do nothing by default.
    }

    open fun isBackHandled(): Boolean {
        return false
    }

    open fun handleKeyEvent(event: KeyEvent): Boolean {
        return false
    }

    open fun onOffsetChanged(offset: Float) {
    }

}
