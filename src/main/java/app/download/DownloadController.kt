/*
 * Prepares, starts and reports offline downloads of shows through ExoPlayer's download stack.
 * prepareforDownload builds a DownloadHelper for the asset URL, keeps one video format under a
 * bitrate cap plus every non-video format, estimates the size against free storage and hands the
 * unreleased helper to its callback. download then stores a ShowDownload record with compressed
 * images, queues the request with MyDownloadService, releases the helper and warns about unmet
 * requirements. showDownloadNotification posts a completed or failed notification and looks up the
 * stored record to name the show.
 */
package app.download

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.widget.Toast
import androidx.core.graphics.drawable.toBitmap
import app.repository.DownloadRepository
import app.services.PrefSettingsManager
import ch.talronor.tv.entities.local.MediaAsset
import ch.talronor.tv.entities.remote.Channel
import ch.talronor.tv.entities.remote.Show
import ch.talronor.tv.entities.remote.ShowDownload
import ch.talronor.tv.services.MyDownloadService
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadHelper
import com.google.android.exoplayer2.offline.DownloadService
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.DownloadNotificationHelper
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.util.NotificationUtil
import com.talronor.player.R
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.text.DecimalFormat
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class DownloadController {

    companion object {

        /**
         * Next notification id, incremented per notification so each finished download gets its
         * own notification instead of replacing the previous one; it lives in the companion, so it
         * is process-wide and restarts at 50 with the process.
         */
        private var notificationId = 50

        /**
         * Persists the show and queues its download, expecting a helper already prepared by
         * prepareforDownload; the helper is consumed and released here. onComplete runs on both
         * the early-return path and the normal path.
         */
        suspend fun download(
            context: Context?,
            downloadHelper: DownloadHelper?,
            show: Show,
            thumbnail: Drawable?,
            background: Drawable,
            lastBookmark: Int,
            onComplete: () -> Unit
        ) {
            if (context == null || downloadHelper == null) {
                onComplete()
                return
            }

            val download = ShowDownload.toShowDownload(show)
            download.lastBookmark = lastBookmark
            // The thumbnail is optional: when it is null nothing is written and an empty byte
            // array is stored. Both images are encoded as JPEG at quality 50.
            val streamShowImage = ByteArrayOutputStream()
            thumbnail?.toBitmap()?.compress(Bitmap.CompressFormat.JPEG, 50, streamShowImage)
            download.showImageByteArray = streamShowImage.toByteArray()
            val streamChannelImage = ByteArrayOutputStream()
            background.toBitmap().compress(Bitmap.CompressFormat.JPEG, 50, streamChannelImage)
            download.channelImageByteArray = streamChannelImage.toByteArray()

            // The record is stored before the request is queued, so it already exists by the time
            // the service reports on this download.
            val downloadRepository = DownloadRepository.getInstance(context)
            downloadRepository.insertShow(download)

            // The request id is the show id, and the record's id travels as the request's custom
            // data bytes.
            val downloadRequest = downloadHelper.getDownloadRequest(show.id, download.id.toByteArray())
            DownloadService.sendAddDownload(
                context,
                MyDownloadService::class.java,
                downloadRequest,
                false
            )
            // The helper is released once the request is built and must not be used after this
            // call.
            downloadHelper.release()

            // Unmet requirements do not cancel the queued request; the user is only warned. The
            // result is a bit mask: the bit of value 16 triggers the storage toast and the bit of
            // value 2 the Wi-Fi toast, e.g. 18 shows both.
            val requirementsHelper = MyDownloadService.getDownloadManager(context).requirements
            val notMetRequirements = requirementsHelper.getNotMetRequirements(context)
            if (notMetRequirements != 0) {
                if (((notMetRequirements / 16) and 0x1) == 1) {
                    Toast.makeText(
                        context,
                        context.getString(R.string.download_warning_not_enough_space),
                        Toast.LENGTH_LONG
                    ).show()
                }
                if (((notMetRequirements / 2) and 0x1) == 1) {
                    Toast.makeText(
                        context,
                        context.getString(R.string.download_warning_no_wifi),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }


            onComplete()
        }

        /**
         * Prepares the media asynchronously and reports through callback: (false, null, null) when
         * context or channel is null or preparation fails, otherwise (true, prepared helper,
         * message comparing estimated size with free space). The helper is not released on
         * success; download releases it.
         */
        fun prepareforDownload(
            context: Context?,
            mediaAsset: MediaAsset,
            currentShow: Show,
            channel: Channel?,
            callback: (Boolean /* success */, DownloadHelper? /* downloadHelper */, String? /* text to inform user */) -> Unit
        ) {
            if (context == null || channel == null) {
                callback(false, null, null)
                return
            }

            val mediaItem = MediaItem.fromUri(Uri.parse(mediaAsset.url))
            val downloadHelper = DownloadHelper.forMediaItem(
                context,
                mediaItem,
                DefaultRenderersFactory(context),
                DefaultHttpDataSource.Factory()
            )
            downloadHelper.prepare(object : DownloadHelper.Callback {
                override fun onPrepared(downloadHelper: DownloadHelper) {
                    // totalSize first holds the chosen video bitrate and later gets every
                    // non-video bitrate added; all are bits per second from Format.bitrate.
                    // selectedCodec holds renderer, group and format index of the chosen video
                    // format.
                    var totalSize = 0
                    var selectedCodec = Triple(0, 0, 0)
                    var nonVideoSize = 0
                    // Formats to keep per renderer index; every renderer gets an entry, possibly
                    // empty.
                    val tracks = HashMap<Int, ArrayList<DefaultTrackSelector.SelectionOverride>>()

                    // upper video bitrate limit from the quality setting
                    val maxBitrate = runBlocking {
                        // runBlocking blocks the prepare callback until the first stored setting
                        // value arrives. Any value other than 0 to 3 falls back to 2900000, the
                        // same cap as 1.
                        when (PrefSettingsManager(context).downloadSpeed.first()) {
                            0 -> 1000000
                            1 -> 2900000
                            2 -> 20000000
                            3 -> 1500000
                            else -> 2900000
                        }
                    }

                    val mappedTrackInfo = downloadHelper.getMappedTrackInfo(0)
                    for (i in 0 until mappedTrackInfo.rendererCount) {
                        tracks[i] = ArrayList()
                        val trackGroups = mappedTrackInfo.getTrackGroups(i)
                        val trackType = mappedTrackInfo.getRendererType(i)

                        for (trackIndex in 0 until trackGroups.length) {
                            val trackGroup = trackGroups[trackIndex]
                            for (trackFormat in 0 until trackGroup.length) {
                                if (trackType == C.TRACK_TYPE_VIDEO) {
                                    // keep the highest video bitrate within the limit
                                    val bi = trackGroup.getFormat(trackFormat).bitrate
                                    // The <= check lets a later format with an equal bitrate
                                    // replace an earlier one, and formats above the cap are never
                                    // chosen, e.g. with cap 2900000, formats at 1000000, 2500000
                                    // and 4000000 end with 2500000.
                                    if (totalSize <= bi && bi <= maxBitrate) {
                                        selectedCodec = Triple(i, trackIndex, trackFormat)
                                        totalSize = bi
                                    }
                                } else {
                                    // Every non-video format is kept, so all audio and text
                                    // formats are downloaded and their bitrates count toward the
                                    // size estimate.
                                    nonVideoSize += trackGroup.getFormat(trackFormat).bitrate
                                    tracks[i]?.add(DefaultTrackSelector.SelectionOverride(trackIndex, trackFormat))
                                }
                            }
                        }

                    }
                    totalSize += nonVideoSize
                    // Media without video (audio only) has no video track to keep.
                    if (!mappedTrackInfo.getTrackGroups(selectedCodec.first).isEmpty) tracks[selectedCodec.first]?.add(
                        DefaultTrackSelector.SelectionOverride(selectedCodec.second, selectedCodec.third)
                    )


                    // remove all overrides
                    downloadHelper.clearTrackSelections(0)

                    // Applies the collected overrides to period 0, one renderer at a time, with
                    // default selector parameters, after the previous selections were cleared.
                    for ((i, list) in tracks) {
                        downloadHelper.addTrackSelectionForSingleRenderer(
                            0,
                            i,
                            DefaultTrackSelector.ParametersBuilder(context).build(),
                            list
                        )
                    }

                    // Free space on the data partition converted to MiB by dividing by 1048576;
                    // above 1024 it is shown in GiB with one decimal, e.g. 5000 MiB becomes 4.9
                    // via the giga string, otherwise as a whole number of MiB.
                    val stat =
                        StatFs(Environment.getDataDirectory().absolutePath)
                    var availableBytes = stat.availableBytes.toFloat() / 1048576.toFloat()
                    val decimalFormat = DecimalFormat("#.#")
                    val availableBytesString =
                        context.getString(
                            if (availableBytes > 1024) R.string.download_size_giga else R.string.download_size_mega,
                            if (availableBytes > 1024) decimalFormat.format(availableBytes / 1024) else availableBytes.toInt()
                                .toString()
                        )

                    // Holds megabytes per second: bits per second divided by 1048576 and by 8.
                    // Multiplied by the duration in seconds plus the channel padding it gives the
                    // estimate, e.g. 2128000 bps over 3600 s with no padding is about 913, shown
                    // with the mega string.
                    val bitsPerSecond = totalSize / 1048576.toFloat() / 8
                    val totalBytes =
                        bitsPerSecond * (currentShow.duration / 1000 + channel.padIn + channel.padOut)
                    val totalSizeInMegabyte = totalBytes
                    val totalSizeString =
                        context.getString(
                            if (totalSizeInMegabyte > 1024) R.string.download_size_giga else R.string.download_size_mega,
                            if (totalSizeInMegabyte > 1024) decimalFormat.format(totalSizeInMegabyte / 1024) else totalSizeInMegabyte.toInt()
                                .toString()
                        )

                    // Both values are on the same megabyte scale; the add message is chosen when
                    // free space exceeds the estimate, the not-enough-space warning otherwise, and
                    // both get the free and estimated size strings.
                    val text = context.getString(
                        if (availableBytes > totalBytes) R.string.download_add_message else R.string.download_warning_not_enough_space,
                        availableBytesString,
                        totalSizeString
                    )
                    callback(true, downloadHelper, text)
                }

                // On failure the helper is released here, so the caller never receives one it
                // would have to free.
                override fun onPrepareError(downloadHelper: DownloadHelper, e: IOException) {
                    downloadHelper.release()
                    callback(false, null, null)


                }
            })
        }

        fun showDownloadNotification(context: Context?, download: Download) {
            if (context == null) return
            val downloadState = download.state
            // Only states 3 and 4 produce a notification: 3 builds the completed notification, 4
            // the failed one; any other state returns without posting.
            if (downloadState != 3 && downloadState != 4) return

            val intent = Intent()
            intent.action = context.getString(R.string.action_open_download_fragment)
            // Tapping opens the activity that handles the app's open-download action; every such
            // notification uses request code 0.
            val pendingIntent = PendingIntent.getActivity(
                context,
                0, intent,
                if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
            )

            val downloadId =
                download.request.id
            val downloadRepository = DownloadRepository.getInstance(context)
            // Reads the repository's current cached list without waiting; when no list is loaded
            // or no record has the request id, the title is null and the notification gets a null
            // message.
            val downloads = downloadRepository.getDownloads().value
            val showDownload = downloads?.firstOrNull { downloadId == it.id }
            val showTitle = showDownload?.show?.title

            val notification = if (download.state == 3) {
                val message =
                    if (showTitle != null) context.getString(
                        R.string.download_notification_downloaded,
                        showTitle
                    ) else null
                DownloadNotificationHelper(
                    context,
                    "com.talronor.player"
                ).buildDownloadCompletedNotification(
                    context,
                    R.drawable.ic_details_download_done,
                    pendingIntent,
                    message
                )
            } else {
                val message =
                    if (showTitle != null) context.getString(
                        R.string.download_notification_failed,
                        showTitle
                    ) else null
                DownloadNotificationHelper(
                    context,
                    "com.talronor.player"
                ).buildDownloadFailedNotification(
                    context,
                    R.drawable.ic_details_download_error,
                    pendingIntent,
                    message
                )
            }

            // Auto-cancel makes the notification disappear once the user taps it.
            notification.flags += Notification.FLAG_AUTO_CANCEL
            // Post-increment: the first notification uses 50, the next 51, and so on.
            val myNotificationId = notificationId++
            NotificationUtil.setNotification(context, myNotificationId, notification)
        }
    }


}
