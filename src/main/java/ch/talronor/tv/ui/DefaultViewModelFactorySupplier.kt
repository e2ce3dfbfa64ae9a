/*
 * Wraps an activity as a no-argument function that returns the activity's default view-model
 * factory on each call.
 */
package ch.talronor.tv.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class DefaultViewModelFactorySupplier(private val activity: ComponentActivity) :
    Function0<ViewModelProvider.Factory> {
    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
