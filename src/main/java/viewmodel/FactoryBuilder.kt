/*
 * Collects class-to-lambda pairs and turns them into a ViewModelFactory. build copies the current
 * list, so initializers added later don't reach factories already built.
 */
package viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlin.reflect.KClass

class FactoryBuilder {
    private val initializers: MutableList<Initializer<*>> = mutableListOf()

    fun build(): ViewModelProvider.Factory {
        return ViewModelFactory(*initializers.toTypedArray<Initializer<*>>())
    }

    fun <T : ViewModel> addInitializer(clazz: KClass<T>, initializer: (ViewModelExtras) -> T) {
        initializers.add(Initializer<T>(clazz.java, initializer))
    }
}
