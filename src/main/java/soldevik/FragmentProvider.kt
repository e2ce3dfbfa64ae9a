/*
 * Wraps one existing fragment so that each call returns that same instance.
 */
package soldevik

import androidx.fragment.app.Fragment

class FragmentProvider(private val fragment: Fragment) : () -> Fragment {
    override fun invoke(): Fragment {
        return fragment
    }
}
