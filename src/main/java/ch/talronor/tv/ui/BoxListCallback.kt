/*
 * Refreshes the activity's remote menu whenever a box list arrives, ignoring its contents.
 */
package ch.talronor.tv.ui

import ch.talronor.tv.entities.remote.Box

internal class BoxListCallback(private val activity: MainActivity) : (List<Box>) -> Unit {
    override fun invoke(p1: List<Box>) {
        activity.updateRemoteMenu()
    }
}
