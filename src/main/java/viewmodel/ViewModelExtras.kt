/*
 * Base for extras whose values sit in a map keyed by typed keys. EmptyExtras answers null to every
 * get.
 */
package viewmodel

abstract class ViewModelExtras {

    val values = mutableMapOf<Key<*>, Any?>()

    abstract operator fun <T> get(key: Key<T>) : T?

    interface Key<T>

    object EmptyExtras : ViewModelExtras() {
        override fun <T> get(key: Key<T>): T? = null
    }
}
