/*
 * Creates a ViewModel by comparing each initializer's class for equality with the requested class
 * and calling its lambda with the extras. A subclass never matches an entry for its superclass. A
 * class with no entry throws IllegalArgumentException.
 */
package viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ViewModelFactory(
    private vararg val initializers: Initializer<*>
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: ViewModelExtras): T {
        var viewModel: T? = null
        // The last initializer registered for the class wins
        initializers.forEach {
            if (it.clazz == modelClass) {
                // Every matching lambda runs, including those whose results are later overwritten.
                viewModel = it.initializer(extras) as? T
            }
        }
        if (viewModel == null) {
            throw IllegalArgumentException("No initializer set for given class ${modelClass.name}")
        }
        return viewModel as T
    }
}
