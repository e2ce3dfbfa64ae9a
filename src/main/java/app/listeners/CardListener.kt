/*
 * Defines the callbacks that card presenters call for clicks, long clicks and focus changes on
 * show and series cards.
 */
package app.listeners

import android.view.View
import ch.talronor.tv.entities.remote.Show
import ch.talronor.tv.entities.remote.ShowSerie

interface CardListener {
    fun onSerieClick(view: View, serie: ShowSerie)
    fun onShowClick(view: View, show: Show)
    fun onShowLongClick(view: View, show: Show)
    fun onShowFocusChange(view: View, show: Show, hasFocus: Boolean)
}
