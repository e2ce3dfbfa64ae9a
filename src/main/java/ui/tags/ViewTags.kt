/*
 * Attaches a ViewOwner to a View under the ViewTagKeys.viewOwner key.
 */
package ui.tags

import android.view.View

fun View.setViewOwner(viewOwner: ViewOwner) {
    setTag(ViewTagKeys.viewOwner, viewOwner)
}
