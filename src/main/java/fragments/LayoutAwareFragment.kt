package fragments

/**
 * A screen that lays itself out again when the configuration changes (MainActivity calls it on
 * the current fragment).
 */
interface LayoutAwareFragment {
    fun updateLayout(configurationChanged: Boolean)
}
