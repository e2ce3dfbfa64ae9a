/*
 * Extras that copy another set's entries when constructed and then allow values to be set by key.
 * get casts without a check, so a wrong type fails only where the value is used.
 */
package viewmodel

class MutableExtras(initialExtras: ViewModelExtras = ViewModelExtras.EmptyExtras) :
    ViewModelExtras() {

    init {
        values.putAll(initialExtras.values)
    }

    @Suppress("UNCHECKED_CAST")
    override operator fun <T> get(key: Key<T>): T? {
        return values[key] as T?
    }

    operator fun <T> set(key: Key<T>, value: T) {
        values[key] = value
    }

}
