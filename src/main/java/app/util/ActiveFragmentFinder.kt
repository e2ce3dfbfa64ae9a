/*
 * Finds the fragment a FragmentManager is currently showing: the one tagged with the top
 * back-stack entry's name, or else the first fragment in fm.fragments that is non-null, not hidden
 * and not a mini controller.
 */
package app.util

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

object ActiveFragmentFinder {
    fun findVisibleFragment(fm: FragmentManager): Fragment? {
        if (fm.backStackEntryCount > 0) {
            val backStackEntry = fm.getBackStackEntryAt(fm.backStackEntryCount - 1)
            // When there is a back stack, the list is never scanned, so a tag that matches no
            // fragment yields null.
            return fm.findFragmentByTag(backStackEntry.name)
        }

        val fragments = fm.fragments
        if (fragments.size > 0) {
            for (fragment in fragments) {
                if (fragment == null ||
                    fragment.javaClass.name.contains("MiniControllerFragment") ||
                    fragment.isHidden()
                ) {
                    continue  // skip missing, mini controller and hidden fragments
                }
                return fragment
            }
        }
        return null
    }
}
