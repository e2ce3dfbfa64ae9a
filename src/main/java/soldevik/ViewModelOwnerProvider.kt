/*
 * Adapts a function returning a view-model store owner to this type, calling it again on each
 * invocation.
 */
package soldevik

import androidx.lifecycle.ViewModelStoreOwner

class ViewModelOwnerProvider(private val provider: () -> ViewModelStoreOwner) :
    () -> ViewModelStoreOwner {
    override fun invoke(): ViewModelStoreOwner {
        return provider()
    }
}
