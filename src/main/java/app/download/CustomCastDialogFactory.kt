/*
 * Dialog factory that gives the media router the two themed fragments, so chooser and controller
 * dialogs opened through it use the custom cast styles; each call returns a new fragment.
 */
package app.download

import androidx.mediarouter.app.MediaRouteChooserDialogFragment
import androidx.mediarouter.app.MediaRouteControllerDialogFragment
import androidx.mediarouter.app.MediaRouteDialogFactory

class CustomCastDialogFactory : MediaRouteDialogFactory() {
    override fun onCreateChooserDialogFragment(): MediaRouteChooserDialogFragment {
        return CustomCastChooserDialogFragment()
    }

    override fun onCreateControllerDialogFragment(): MediaRouteControllerDialogFragment {
        return CustomCastControllerDialogFragment()
    }
}
