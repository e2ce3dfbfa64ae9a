package ui.tags

import androidx.lifecycle.LifecycleOwner

/**
 * A view owner must also be a LifecycleOwner and expose its StateHolder.
 */
interface ViewOwner : LifecycleOwner {

    fun getStateHolder(): StateHolder
}
