package ch.talronor.tv.ui

import app.download.DownloadController
import app.repository.DownloadRepository
import s4.b_2
import s4.n_2

class DownloadListener internal constructor(private val activity: MainActivity) : n_2.d_2 {
    override fun a(
        downloadManager: n_2,
        download: b_2,
        finalException: Exception?
    ) {
        // Reloads shows from the manager, then updates the notification; finalException is
        // ignored.
        DownloadRepository.getInstance(activity.applicationContext).loadShows(downloadManager)
        DownloadController.updateNotification(activity.applicationContext, download)
    }
}
