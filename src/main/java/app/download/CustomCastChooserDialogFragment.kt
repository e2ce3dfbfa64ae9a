/*
 * Media route chooser dialog fragment that builds its dialog with the app's
 * CustomCastChooserDialogTheme style rather than the library default, so the cast device picker
 * follows the app's look.
 */
package app.download

import android.content.Context
import android.os.Bundle
import androidx.mediarouter.app.MediaRouteChooserDialog
import androidx.mediarouter.app.MediaRouteChooserDialogFragment
import com.talronor.player.R

class CustomCastChooserDialogFragment : MediaRouteChooserDialogFragment() {
    override fun onCreateChooserDialog(
        context: Context,
        savedInstanceState: Bundle?
    ): MediaRouteChooserDialog {
        return MediaRouteChooserDialog(context, R.style.CustomCastChooserDialogTheme)
    }
}
