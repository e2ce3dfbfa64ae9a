/*
 * Supplies CreationExtras for view-model creation. It uses the producer's result when a producer
 * exists and returns non-null, and otherwise the activity's default extras.
 */
package ch.talronor.tv.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class CreationExtrasSupplier(
    private val extrasProducer: (() ->
    CreationExtras?)?,
    private val activity: ComponentActivity
) : Function0<CreationExtras> {
    override fun invoke(): CreationExtras {
        return extrasProducer?.invoke()
            ?: activity.defaultViewModelCreationExtras
    }
}
