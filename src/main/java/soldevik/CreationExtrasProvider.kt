package soldevik

import androidx.lifecycle.ViewModelStoreOwner
import viewmodel.ViewModelExtras as CreationExtras

class CreationExtrasProvider(
    private val extrasProducer: (() -> CreationExtras?)?, 
    private val owner: Lazy<ViewModelStoreOwner>
) : () -> CreationExtras {
    /**
     * Uses the producer's non-null result first, then Empty (owners of lifecycle 2.3 have no
     * default extras); never returns null.
     */
    override fun invoke(): CreationExtras {
        return extrasProducer?.invoke()
            ?: CreationExtras.EmptyExtras
    }
}
