/*
 * Returns the lazily held owner's view-model store, creating that owner on first invocation if
 * needed.
 */
package soldevik

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class ViewModelStoreProvider(private val owner: Lazy<ViewModelStoreOwner>): ()->ViewModelStore {
    override fun invoke(): ViewModelStore = owner.value.viewModelStore
}
