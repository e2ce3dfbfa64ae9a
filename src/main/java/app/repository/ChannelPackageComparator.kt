/*
 * Orders recommendation channels alphabetically by package name, ascending, using compareValues.
 */
package app.repository

import ch.talronor.tv.entities.remote.ShowRecChannel

class ChannelPackageComparator : Comparator<ShowRecChannel> {
    override fun compare(a: ShowRecChannel, b: ShowRecChannel): Int {
        return compareValues(a.packageName, b.packageName)
    }
}
