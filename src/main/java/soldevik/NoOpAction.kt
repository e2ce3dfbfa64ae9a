/*
 * A single shared callback that does nothing, for places that require an action.
 */
package soldevik

class NoOpAction private constructor() : () -> Unit {
    override fun invoke() = doNothing()

    fun doNothing() {}

    companion object {
        val instance = NoOpAction()
    }
}
