/*
 * Cast expanded-controller screen that adds a media route button to its menu and reports every
 * resume to MatomoService as a screen view.
 */
package ch.talronor.tv.ui

import android.view.Menu
import app.services.MatomoService
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity
import com.talronor.player.R

class ExpandedControlsActivity : ExpandedControllerActivity() {
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.expanded_controller, menu)
        CastButtonFactory.setUpMediaRouteButton(this, menu, R.id.media_route_menu_item)
        // Returning true makes the inflated menu visible.
        return true
    }

    override fun onResume() {
        super.onResume()
        MatomoService.getInstance().trackScreen("ExpandedControlsActivity")
    }
}
