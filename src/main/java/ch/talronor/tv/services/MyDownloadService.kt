/*
 * Runs ExoPlayer downloads as a foreground service whose progress notification names the show
 * being downloaded. One DownloadManager is built lazily in the companion object and handed to both
 * the service and any caller of getDownloadManager(context). A Cache passed to setCache before
 * that first build is used; otherwise a SimpleCache in filesDir is created and stored. Each
 * notification first asks DownloadRepository to load shows from the shared manager. It then
 * matches the running download's request id against the repository's list to find a title.
 */
package ch.talronor.tv.services

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import app.repository.DownloadRepository
import com.google.android.exoplayer2.database.ExoDatabaseProvider
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadService
import com.google.android.exoplayer2.scheduler.Requirements
import com.google.android.exoplayer2.scheduler.Scheduler
import com.google.android.exoplayer2.ui.DownloadNotificationHelper
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.talronor.player.R
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import app.common.CommonApplication
import java.util.concurrent.Executor

/**
 * Base arguments: foreground notification id 1001, refreshed every 3000 ms, on channel
 * "com.talronor.player" with no description resource (0).
 */
class MyDownloadService : DownloadService (
        1001,
        3000L, "com.talronor.player",
        R.string.exo_download_notification_channel_name,
        0) {

    /**
     * Created on the first notification request and reused for every later one.
     */
    private var notificationHelper: DownloadNotificationHelper? = null

    override fun getForegroundNotification(
            downloads: MutableList<Download>,
            notMetRequirements: Int
    ): Notification {
        // The repository is refreshed from the same shared manager before its download list is
        // read below.
        DownloadRepository.getInstance(applicationContext).loadShows(getDownloadManager())
        // Id of the first download that is currently running
        val downloadId: String? = downloads.find { it.state == Download.STATE_DOWNLOADING }?.request?.id
        val showDownloads = DownloadRepository.getInstance(applicationContext).getDownloads().value
        // When nothing is downloading or no entry matches, title and message stay null and the
        // notification has no message text.
        val showDownload = showDownloads?.find { u -> u.id == downloadId }
        val title = showDownload?.show?.title
        val message:String? = if (title != null) applicationContext.getString(R.string.downloading_show, title) else null
        val intent = Intent()
        val smilesplayer = applicationContext as CommonApplication
        // The app name "sweez" selects sweez_scheme as the intent action; any other name selects
        // smiles_scheme.
        intent.action = if (smilesplayer.backendSettings.getAppname() == "sweez") getString(R.string.sweez_scheme) else getString(R.string.smiles_scheme)
        // FLAG_IMMUTABLE exists only from API 23, so older versions pass no flags.
        val flags = if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0
        val pendingIntent = PendingIntent.getActivity(applicationContext, 0, intent, flags)
        if (notificationHelper == null){
            notificationHelper = DownloadNotificationHelper(applicationContext, "com.talronor.player")
        }
        // Progress is drawn from the whole download list, and notMetRequirements is the bit set of
        // requirements that currently block downloads.
        return notificationHelper!!.buildProgressNotification(applicationContext, R.drawable.ic_smiles, pendingIntent, message, downloads, notMetRequirements)
    }

    override fun getDownloadManager(): DownloadManager {
        return getDownloadManager(this)
    }

    /**
     * With no scheduler, nothing restarts this service when its requirements become met while it
     * is stopped.
     */
    override fun getScheduler(): Scheduler? {
        return null
    }

    companion object {
        /**
         * Process-wide instance shared by the service and all other callers, built on the first
         * getDownloadManager call with no locking.
         */
        private var downloadManager: DownloadManager? = null

        private var cache : Cache? = null

        fun setCache(c:Cache?) {
            cache = c
        }

        fun getCache() : Cache? {
            return cache
        }

        fun getDownloadManager(context: Context): DownloadManager {
            if (downloadManager == null) {
                val db = ExoDatabaseProvider(context)
                // NoOpCacheEvictor never removes entries. The new cache is stored so that getCache
                // returns it later.
                val downloadCache = getCache() ?: run { SimpleCache(context.filesDir, NoOpCacheEvictor(), db).also { setCache(it) } }

                // Every download request carries the backend's user agent.
                val dataSourceFactory = DefaultHttpDataSource.Factory().setUserAgent((context.applicationContext as CommonApplication).backendSettings.getUserAgent())

                // This executor runs each task directly on the thread that submits it.
                downloadManager = DownloadManager(context, db, downloadCache, dataSourceFactory, Executor { r -> r.run() })
                // Downloads run one at a time.
                downloadManager?.maxParallelDownloads = 1
                // runBlocking blocks the calling thread until the flow emits its first value. The
                // setting is read only here, so later changes do not alter the requirements.
                val downloadWifiOnly = runBlocking { (context.applicationContext as CommonApplication).backendSettings.getPsm().downloadWifiOnly.first() }
                // Storage must not be low; an unmetered network is only required when downloads are limited to Wi-Fi
                val requirements = Requirements(if (downloadWifiOnly) Requirements.DEVICE_STORAGE_NOT_LOW or Requirements.NETWORK_UNMETERED else Requirements.DEVICE_STORAGE_NOT_LOW)
                downloadManager?.requirements = requirements
            }
            return downloadManager!!
        }
    }
}
