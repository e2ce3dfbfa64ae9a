/*
 * Media route controller dialog fragment that builds its dialog with the app's
 * CustomCastControllerDialogTheme style, so the dialog for controlling a connected cast route is
 * restyled like the chooser.
 */
package app.download

import android.content.Context
import android.os.Bundle
import androidx.mediarouter.app.MediaRouteControllerDialog
import androidx.mediarouter.app.MediaRouteControllerDialogFragment
import com.talronor.player.R

class CustomCastControllerDialogFragment : MediaRouteControllerDialogFragment() {
    override fun onCreateControllerDialog(
        context: Context,
        savedInstanceState: Bundle?
    ): MediaRouteControllerDialog {
        return MediaRouteControllerDialog(
            context,
            R.style.CustomCastControllerDialogTheme
        )
    }
}
