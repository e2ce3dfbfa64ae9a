package ui.tags

import androidx.lifecycle.p_2

/**
 * A view owner must also be a p_2 and expose its StateHolder.
 */
interface ViewOwner : p_2 {

    fun getStateHolder(): StateHolder
}
