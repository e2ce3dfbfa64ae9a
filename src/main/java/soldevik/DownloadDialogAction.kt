/*
 * Asks the user to confirm a download in a dialog whose message is the channel string, then acts
 * on the answer. Confirming records an event and starts the download in the fragment's lifecycle
 * scope. Cancelling or dismissing only releases the download helper.
 */
package soldevik

import android.app.AlertDialog
import android.content.DialogInterface
import com.google.android.exoplayer2.offline.DownloadHelper
import com.talronor.player.R
import app.download.DownloadController
import app.services.MatomoService
import ch.talronor.tv.ui.MainActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class DownloadDialogAction(private val fragment: DetailsFragment) :
    (Boolean, DownloadHelper?, String?) -> Unit {

    /**
     * Lets this object be passed wherever a three-argument callback is expected, and just forwards
     * to showDownloadDialog.
     */
    override fun invoke(visibility: Boolean, downloadHelper: DownloadHelper?, channel:String?): Unit =
        showDownloadDialog(visibility, downloadHelper, channel)

    fun showDownloadDialog(
        visibility: Boolean,
        downloadHelper: DownloadHelper?,
        channel: String?
    ) {
        // Shows nothing when the fragment is not added, and nothing when visibility is false.
        if (!fragment.isAdded) return

        if (visibility) {
            AlertDialog.Builder(fragment.requireContext())
                .setTitle(fragment.getString(R.string.download_add_message_title))
                .setMessage(channel)
                .setPositiveButton(R.string.ok) { dialog, whichButton ->
                    fragment.confirmDownload(
                        downloadHelper,
                        dialog,
                        whichButton
                    )
                }
                .setNegativeButton(R.string.cancel) { dialog, which ->
                    cancelDownload(downloadHelper, dialog, which)
                }
                .setOnCancelListener { dialog -> dismissDownload(downloadHelper, dialog) }
                .show()
        }
    }

    private fun DetailsFragment.confirmDownload(
        downloadHelper: DownloadHelper?,
        dialog: DialogInterface,
        whichButton: Int
    ) {
        // Checked again at click time, because the fragment can be detached while the dialog is
        // open.
        if (!isAdded) return

        MatomoService.getInstance().trackEvent(null, "ADD_DOWNLOAD")

        lifecycleScope.launch {
            // Requires the fragment to be hosted by MainActivity, since any other host makes this
            // cast throw.
            val mainActivity: MainActivity = context as MainActivity
            mainActivity.createDownloadListener()

            DownloadController.download(
                context,
                downloadHelper,
                currentShow,
                previewImageView?.drawable,
                channelImageView.drawable,
                currentShow.getBookmarkInSeconds(extras?.bookmarks),
                NoOpAction.instance
            )
        }
    }

    /**
     * Negative and cancel paths both release the helper, while confirm passes it to the download
     * controller instead.
     */
    private fun cancelDownload(downloadHelper: DownloadHelper?, dialog: DialogInterface, which: Int) {
        downloadHelper?.release()
    }

    private fun dismissDownload(downloadHelper: DownloadHelper?, dialog: DialogInterface) {
        downloadHelper?.release()
    }
}
