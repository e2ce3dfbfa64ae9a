/*
 * Reacts to each download change by reloading the downloaded shows from the download manager and
 * refreshing that download's notification.
 */
package ch.talronor.tv.ui

import app.download.DownloadController
import app.repository.DownloadRepository
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager

class DownloadListener internal constructor(private val activity: MainActivity) : DownloadManager.Listener {
    override fun onDownloadChanged(
        downloadManager: DownloadManager,
        download: Download,
        finalException: Exception?
    ) {
        // finalException is ignored, so failed downloads take the same path as progress updates.
        DownloadRepository.getInstance(activity.applicationContext).loadShows(downloadManager)
        DownloadController.showDownloadNotification(activity.applicationContext, download)
    }
}
