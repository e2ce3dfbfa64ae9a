/*
 * Shows the details screen for one show, passed in the fragment arguments, and lets the user play,
 * record or download it. onCreateView binds the views and reads the show. It then starts a
 * coroutine that resolves the channel, registers LiveData observers and runs refreshLocalFields,
 * loadServerFields, updatePlayButtonStatus and updateRecordingState in that order. The
 * fragment-wide state they all read is currentShow, channel, extras, bookmarkPosition and
 * isDownloaded. Download list changes go through onDownloadChange, which sets isDownloaded and
 * then recomputes the play and record buttons. That first pass can run before the channel is
 * resolved, so the buttons are computed again once the coroutine has the channel.
 */
package soldevik

import android.Manifest.permission
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HorizontalGridView
import androidx.leanback.widget.ItemBridgeAdapter
import androidx.leanback.widget.VerticalGridView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.channel.ChannelRepository
import app.download.BaseKeyFragment
import app.download.DownloadController
import app.home.DetailsViewModel
import app.listeners.CardListener
import app.presenters.PeoplePresenter
import app.presenters.ShowCardPresenter
import app.profile.ProfileRepository
import app.repository.DownloadRepository
import app.repository.MySportsRepository
import app.repository.ParentalControlRepository
import app.services.MatomoService
import app.services.MediaAssetFactory
import app.util.CommonUtils
import app.util.NotificationConfig
import app.util.ShowFormatter
import app.util.Utils
import app.util.getSerializableCompat

import ch.talronor.tv.entities.local.MediaAsset
import ch.talronor.tv.entities.remote.Channel
import ch.talronor.tv.entities.remote.Extras
import ch.talronor.tv.entities.remote.Show
import ch.talronor.tv.entities.remote.ShowDownload
import ch.talronor.tv.entities.remote.ShowEvent
import ch.talronor.tv.entities.remote.ShowPeople
import ch.talronor.tv.entities.remote.ShowRecording
import ch.talronor.tv.entities.remote.ShowSerie
import ch.talronor.tv.services.MyDownloadService
import ch.talronor.tv.ui.MainActivity

import coil.Coil
import coil.request.ImageRequest

import com.talronor.player.R

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch

class DetailsFragment : BaseKeyFragment() {

    /**
     * Its time zone is replaced in onCreateView with the zone from NotificationConfig, so the
     * start and end times shown by refreshLocalFields use that zone rather than the device's zone.
     */
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    /**
     * Scoped to this fragment. It supplies the full show, related content and people, plus the
     * extras and labels LiveData observed in onCreateView.
     */
    private val viewModel: DetailsViewModel by viewModels()

    private lateinit var rootView: View
    private lateinit var rootMotionLayout: MotionLayout

    /**
     * Looked up as nullable because the layout may not contain it, and every use checks it for
     * null first.
     */
    var previewImageView: ImageView? = null
    private var lockImageView: ImageView? = null

    private lateinit var descriptionTextView: TextView
    private lateinit var playButton: Button
    private lateinit var startoverButton: Button
    private lateinit var recButton: Button
    private lateinit var deleteButton: Button
    private lateinit var downloadButton: Button
    private lateinit var evolutionProgressBar: ProgressBar
    private lateinit var subtitleTextView: TextView
    private lateinit var tvShowTextView: TextView
    private lateinit var countryYearTextView: TextView
    private lateinit var warningTextView: TextView
    lateinit var channelImageView: ImageView

    /**
     * Presenter for the related-content cards. applyExtras pushes the latest extras into it so the
     * cards can reflect bookmarks and recordings.
     */
    private var c2cAdapter: ShowCardPresenter? = null
    private lateinit var c2cVerticalGridView: VerticalGridView
    /**
     * Last non-empty related-content list found by loadServerFields. It stays empty while the
     * related section is hidden.
     */
    private var c2cShows: List<Show> = emptyList()
    private lateinit var c2cLayout: View

    private lateinit var peoplePresenter: PeoplePresenter
    /**
     * Leanback adapter holding the people items; onCreateView wraps it in an ItemBridgeAdapter,
     * and loadServerFields fills it.
     */
    private var peopleAdapter: ArrayObjectAdapter? = null
    private lateinit var peopleHorizontalGridView: HorizontalGridView

    private lateinit var downloadStateTextView: TextView
    private lateinit var downloadStateImageView: ImageView
    private lateinit var downloadStateProgressBar: ProgressBar
    private lateinit var downloadStateTopProgressBar: ProgressBar
    /**
     * True only while the download entry matching currentShow is in state 3. When true,
     * loadServerFields skips the server fetch, the play button treats the show as playable and the
     * record button stays visible.
     */
    private var isDownloaded = false

    /**
     * Registered as a property initializer so it exists before the fragment is created. The
     * callback runs downloadAction whether or not the notification permission was granted, and
     * only adds a toast when it was declined.
     */
    private val downloadPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { permissionGranted ->
        downloadAction()
        if (!permissionGranted) {
            Toast.makeText(
                requireContext(),
                R.string.details_download_permission_declined,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private var recordIndicatorImageView: ImageView? = null
    private var seriesRecordIndicatorImageView: ImageView? = null
    private var archiveIndicatorImageView: ImageView? = null

    /**
     * Set once in onCreateView from the runtime type of currentShow. It switches
     * refreshLocalFields to the event artwork and makes loadServerFields skip the info line.
     */
    private var isEvent = false
    /**
     * Resolved asynchronously in onCreateView and null until then. A null channel hides the play
     * buttons and changes the record label logic.
     */
    private var channel: Channel? = null
    lateinit var currentShow: Show
    var extras: Extras? = null
    /**
     * Bookmark taken from extras through getBookmarkInSeconds. When that is 0, it is taken from a
     * completed download's lastBookmark instead. updateEvolutionProgress uses it for the progress
     * bar, and updatePlayButtonStatus uses it to choose between play and resume.
     */
    private var bookmarkPosition: Int = 0

    /**
     * When POST_NOTIFICATIONS is already granted, the download starts at once. Otherwise the
     * permission request is launched, and its result callback continues into downloadAction.
     */
    private val onDownloadClickListener = View.OnClickListener { v ->
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        if (ContextCompat.checkSelfPermission(requireContext(),
                permission.POST_NOTIFICATIONS
            ) ==
            PackageManager.PERMISSION_GRANTED) {
            downloadAction()
            return@OnClickListener
        }

        downloadPermissionLauncher.launch(permission.POST_NOTIFICATIONS)
    }

    /**
     * Listener for the related-content cards. A click opens another details screen, a long click
     * opens the series screen for a ShowSerie or plays the show with the current bookmarks, and
     * focus changes are ignored.
     */
    private val onCardListener = object : CardListener {
        override fun onShowFocusChange(v: View, show: Show, hasFocus: Boolean) {}

        override fun onShowClick(v: View, show: Show) {
            (activity as MainActivity).showDetails(show, false)
        }

        override fun onShowLongClick(v: View, show: Show) {
            if (show is ShowSerie) {
                (activity as MainActivity).showSerie(show, false)
            } else {
                (activity as MainActivity).playShow(show, extras?.bookmarks)
            }
        }

        override fun onSerieClick(v: View, show: ShowSerie) {
            (activity as MainActivity).showSerie(show, false)
        }
    }

    /**
     * Only clicks do anything here, and the show is cast to ShowPeople, so this listener relies on
     * the people presenter delivering only ShowPeople items.
     */
    private val onPeopleListener = object : CardListener {
        override fun onShowFocusChange(v: View, show: Show, hasFocus: Boolean) {}

        override fun onShowClick(v: View, show: Show) {
            (activity as MainActivity).showPeople(show as ShowPeople)
        }

        override fun onShowLongClick(v: View, show: Show) {}

        override fun onSerieClick(v: View, show: ShowSerie) {}
    }

    /**
     * Looks up the current snapshot of the download list, not a fresh load. A list that has not
     * been loaded yet counts as having no entry. With no matching entry, the asset is built
     * asynchronously and handed to DownloadController together with a dialog action bound to this
     * fragment. With an entry in state 0, 1, 2, 3, 4 or 7, a removal confirmation is shown
     * instead. For example, a show in state 2 gets the dialog, while state 5 or any unlisted state
     * makes the click do nothing.
     */
    private fun downloadAction() {
        val downloads = DownloadRepository.getInstance(requireContext())
            .getDownloads().value
        var downloadState: Int? = null
        if (downloads != null) {
            for (download in downloads) {
                if (download.id == currentShow.id) {
                    downloadState = download.downloadState
                    break
                }
            }
        }
        if (downloadState == null) {
            val builder = MediaAssetFactory(requireContext())
            builder.buildAsync(currentShow!!) { asset: MediaAsset ->
                DownloadController.prepareforDownload(
                    context,
                    asset,
                    currentShow!!,
                    channel,
                    DownloadDialogAction(this@DetailsFragment)
                )
            }
        } else if ((downloadState == 3)
            || (downloadState == 7)
            || (downloadState == 4)
            || (downloadState == 2)
            || (downloadState == 0)
            || (downloadState == 1)
        ) {
            // every download state except removing (5)
            AlertDialog.Builder(requireActivity())
                .setTitle(getString(R.string.download_remove_message))
                .setPositiveButton(
                    R.string.ok,
                    DialogInterface.OnClickListener { dialog: DialogInterface?, click: Int ->
                        lifecycleScope.launch {
                            MatomoService.getInstance().trackEvent(null, "REMOVE_DOWNLOAD")
                            DownloadRepository.getInstance(requireContext()).deleteShow(
                                MyDownloadService.Companion.getDownloadManager(
                                    requireContext()
                                ),
                                currentShow.id
                            )
                        }
                    })
                .setNegativeButton(
                    R.string.cancel,
                    DialogInterface.OnClickListener { dialog: DialogInterface?, click: Int -> })
                .setOnCancelListener(DialogInterface.OnCancelListener { cancel: DialogInterface? -> })
                .show()
        }
    }

    /**
     * ShowFormatter turns the show and bookmarkPosition into a percentage. A result of 0 makes the
     * bar INVISIBLE, which keeps its layout space. Any other value is drawn against a max of 100,
     * so a result of 45 fills 45/100 of the bar.
     */
    private fun updateEvolutionProgress() {
        val progress = ShowFormatter.getProgressPercent(
            requireContext(),
            currentShow!!,
            bookmarkPosition
        )
        if (progress == 0) {
            evolutionProgressBar!!.visibility = View.INVISIBLE
        } else {
            evolutionProgressBar!!.visibility = View.VISIBLE
            evolutionProgressBar!!.max = 100
            evolutionProgressBar!!.progress = progress
        }
    }

    /**
     * Suspending, and checks isAdded both before and after getShow because the fragment can be
     * detached while it waits. A downloaded show skips the server call and uses its local fields.
     * A null server result shows the default error and returns, so none of the later fields are
     * filled.
     */
    private suspend fun loadServerFields() {
        if (!isAdded) {
            return
        }
        if (!isDownloaded) {
            val show = viewModel.getShow(currentShow.id, null)
            if (!isAdded) {
                return
            }
            if (show == null) {
                CommonUtils.showDefaultError(activity)
                return
            } else {
                // Merging into the existing object keeps the fields already shown and lets every
                // later step in this method read the server values.
                currentShow.merge(show)
            }
        }

        updateRecordingState()

        if (!isEvent) {
            val infoLine = ShowFormatter.buildInfoLine(requireContext(), currentShow!!)
            countryYearTextView!!.text = infoLine
        }

        val headerText = currentShow!!.showSubTitle
        val hasHeader = !headerText.isNullOrEmpty()
        if (hasHeader) {
            subtitleTextView!!.visibility = View.VISIBLE
            subtitleTextView!!.text = currentShow!!.showSubTitle
        }

        // The season and episode line needs both numbers to be non-zero; for example, season 2
        // episode 0 leaves the line hidden.
        if ((currentShow!!.showSerieSeason != 0) && (currentShow!!.showSerieEpNum != 0)) {
            val season = ShowFormatter.formatSeasonEpisode(requireContext(), currentShow!!)
            tvShowTextView!!.visibility = View.VISIBLE
            tvShowTextView!!.text = season
        }

        // The info line gets a second line when there is no subtitle, or when season or episode
        // is 0. In those cases one of the lines above it is not filled.
        if (!hasHeader || ((currentShow!!.showSerieSeason == 0) || (currentShow!!.showSerieEpNum == 0))) {
            countryYearTextView!!.maxLines = 2
        }

        if (currentShow!!.showDescription != null) {
            descriptionTextView!!.visibility = View.VISIBLE
            descriptionTextView!!.text = currentShow!!.showDescription
        }

        // Both lookups run one after the other and after the merge, so they use the server version
        // of the show.
        val c2cShows = viewModel.getContentToContent(currentShow!!)
        val people = viewModel.getShowPeople(currentShow!!.id)

        // The people row stays hidden when the result is null or empty. Otherwise the people are
        // inserted at the front of the adapter.
        if ((people != null) && people.isNotEmpty()) {
            peopleHorizontalGridView!!.visibility = View.VISIBLE
            peopleAdapter?.addAll(0, people)
        }
        // The series button is shown only for a show with a series id. It builds a ShowSerie from
        // the current show's channel, series id, title, category, metacategory and credits, and
        // opens the series screen with it.
        if (!currentShow!!.showSerieId.isNullOrEmpty()) {
            val serieButton =
                rootView!!.findViewById<Button>(R.id.details_button_serie)
            serieButton.visibility = View.VISIBLE
            serieButton.setOnClickListener { v: View? ->
                val serie = ShowSerie()
                serie.channelEpg = currentShow!!.channelEpg
                serie.showSerieId = currentShow!!.showSerieId
                serie.showTitle = currentShow!!.showTitle
                serie.showCategoryId = currentShow!!.showCategoryId
                serie.metacategory = currentShow!!.metacategory
                serie.showCredits = currentShow!!.showCredits
                (activity as MainActivity).showSerie(serie, false)
            }
        }
        // Each non-empty result builds a new adapter and list-row wrapper for the related-content
        // grid, and keeps the list in the c2cShows field.
        if ((c2cShows != null) && c2cShows.isNotEmpty()) {
            c2cLayout!!.visibility = View.VISIBLE
            this.c2cShows = c2cShows
            val c2cRowsAdapterInner = ArrayObjectAdapter(c2cAdapter)
            c2cRowsAdapterInner.addAll(0, this.c2cShows)
            c2cVerticalGridView!!.adapter = Utils
                .createListRowPresenter(c2cRowsAdapterInner)
        }
    }

    /**
     * Receives the full download list, which can be null, and picks the entry whose id matches
     * currentShow. The view work runs in a coroutine because updatePlayButtonStatus is suspending.
     * Both paths recompute the play and record buttons, since isDownloaded feeds into both.
     */
    private fun onDownloadChange(downloads: List<ShowDownload>?) {
        if (!isAdded) {
            return
        }
        var download: ShowDownload? = null
        if (downloads != null) {
            for (d in downloads) {
                if (d.id == currentShow.id) {
                    download = d
                    break
                }
            }
        }

        val finalDownload = download
        lifecycleScope.launch {
            // The download section is shown when the show can be downloaded or already has a
            // download entry, so an existing download can still be managed after the show stops
            // being downloadable.
            if (currentShow.isDownloadable(
                    requireContext()
                ) || finalDownload != null
            ) {
                downloadButton!!.setOnClickListener(onDownloadClickListener)
                // With no entry, isDownloaded is cleared, the state widgets are hidden and the
                // button offers a new download.
                if (finalDownload == null) {
                    isDownloaded = false
                    downloadStateTopProgressBar.visibility = View.GONE
                    downloadStateProgressBar!!
                        .visibility = View.GONE
                    downloadStateImageView!!
                        .visibility = View.GONE
                    downloadStateTextView!!
                        .visibility = View.GONE
                    downloadButton!!.visibility =
                        View.VISIBLE
                    downloadButton!!.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        R.drawable.ic_details_download,
                        0,
                        0
                    )
                    downloadButton!!.text =
                        getString(R.string.details_download)
                    updatePlayButtonStatus()
                    updateRecordingState()
                } else {
                    // Each state maps to a label, a state icon and an action. State 0 shows
                    // waiting with cancel, 2 and 7 show progress, 3 shows downloaded with delete,
                    // 4 shows failed with delete, and 5 shows deleting with no button. Any other
                    // state leaves the widgets as they were.
                    isDownloaded = finalDownload.downloadState == 3
                    when (finalDownload.downloadState) {
                        0 -> showDownloadState(
                            R.drawable.ic_details_download_paused, R.string
                                .download_state_waiting,
                            R.drawable.ic_details_download_error, R.string
                                .details_download_cancel
                        )

                        7,
                        2 -> {
                            showDownloadProgress(finalDownload.downloadPercentage)
                        }

                        3 -> {
                            // A bookmark from extras wins. The download's bookmark is used only
                            // when none was set, so a 0 bookmark and a lastBookmark of 120 give a
                            // bookmarkPosition of 120.
                            if (bookmarkPosition == 0) {
                                bookmarkPosition = finalDownload.lastBookmark
                            }
                            showDownloadState(
                                R.drawable.ic_details_download_done, R.string
                                    .download_state_downloaded,
                                R.drawable.ic_details_download_error, R.string
                                    .details_download_delete
                            )
                        }

                        4 -> showDownloadState(
                            R.drawable.ic_details_download_error, R.string.download_state_failed,
                            R.drawable.ic_details_download_error, R.string.details_download_delete
                        )

                        5 -> showDownloadState(
                            null, R.string.download_state_deleting, null,
                            null
                        )
                    }
                    updatePlayButtonStatus()
                    updateRecordingState()
                }
            } else {
                downloadStateTopProgressBar.visibility = View.GONE
                downloadStateProgressBar!!.visibility =
                    View.GONE
                downloadStateImageView!!.visibility = View.GONE
                downloadStateTextView!!.visibility = View.GONE
                downloadButton!!.visibility = View.GONE
            }
        }
    }

    /**
     * Called on each extras change. It stores the extras, recomputes the bookmark from them and
     * redraws the local fields, which reads both values. It then gives the card presenter the same
     * extras and redraws the related grid.
     */
    private fun applyExtras(extras: Extras) {
        if (!isAdded) {
            return
        }
        this.extras = extras

        this.bookmarkPosition = currentShow.getBookmarkInSeconds(extras.bookmarks)
        refreshLocalFields()
        c2cAdapter?.extras = extras
        c2cVerticalGridView!!.adapter?.notifyDataSetChanged()
    }

    /**
     * Logs the play event, then builds either a start-over asset or a normal asset, both
     * asynchronously. Each callback checks isAdded because the fragment may be gone by the time
     * the asset is ready.
     */
    private fun startPlayback(startOver: Boolean) {
        MatomoService.getInstance()
            .trackEvent("PLAY", "CENTER-" + (if (startOver) "STARTOVER" else "PLAY"))

        val builder = MediaAssetFactory(requireContext())
        if (startOver) {
            builder.buildStartOver(currentShow!!) { asset: MediaAsset ->
                if (!isAdded) {
                    return@buildStartOver
                }
                (activity as MainActivity).playMediaAsset(asset)
            }
        } else {
            builder.buildAsync(currentShow!!) { asset: MediaAsset ->
                if (!isAdded) {
                    return@buildAsync
                }
                (activity as MainActivity).playMediaAsset(asset)
            }
        }
    }

    /**
     * Fills the fields that need no server call and can be re-run at any time. It is called from
     * the startup coroutine, from applyExtras and from the age limit observer. The preview artwork
     * depends on the show type: events get a background, team logos or a league or genre logo, and
     * a language icon. Tablets get the large show image, and other devices get the medium one.
     */
    private fun refreshLocalFields() {
        if (isEvent) {
            val currentEvent = currentShow as ShowEvent
            if (previewImageView != null) {
                Coil.imageLoader(previewImageView!!.context)
                    .enqueue(
                        ImageRequest.Builder(previewImageView!!.context)
                            .data(currentEvent.eventBackground)
                            .target(previewImageView!!)
                            .build()
                    )
            }
            // Team logos are used only when both the host and visitor logos exist. Otherwise a
            // single league or genre image is shown.
            if (currentEvent.eventTeamVsLogo != null && currentEvent.eventTeamHostLogo != null) {
                val imageHost = rootView.findViewById<ImageView>(R.id.details_imageview_teamhost)
                imageHost.visibility = View.VISIBLE
                val imageVs = rootView.findViewById<ImageView>(R.id.details_imageview_teamvs)
                imageVs.visibility = View.VISIBLE
                rootView.findViewById<ImageView>(R.id.details_imageview_vs).visibility = View.VISIBLE

                Coil.imageLoader(imageHost.context)
                    .enqueue(
                        ImageRequest.Builder(imageHost.context)
                            .data(currentEvent.eventTeamHostLogo)
                            .target(imageHost)
                            .build()
                    )
                Coil.imageLoader(imageVs.context)
                    .enqueue(
                        ImageRequest.Builder(imageVs.context)
                            .data(currentEvent.eventTeamVsLogo)
                            .target(imageVs)
                            .build()
                    )
            } else {
                val genreImage = rootView.findViewById<ImageView>(R.id.details_imageview_genre)
                genreImage.visibility = View.VISIBLE

                // Prefers the league logo and falls back to the genre logo when the league logo is
                // null.
                val genreOrLeagueLogo =
                    if (currentEvent.eventLeagueLogo != null) currentEvent.eventLeagueLogo else currentEvent.eventGenreLogo

                Coil.imageLoader(genreImage.context).enqueue(
                    ImageRequest.Builder(genreImage.context).data(genreOrLeagueLogo)
                        .target(genreImage).build()
                )
            }
            val languageImg = rootView.findViewById<ImageView>(R.id.details_imageview_language)
            val languageRes = ShowFormatter.getLanguageResId(currentEvent)
            // A resource id of 0 means ShowFormatter has no language icon for this event, so the
            // image stays hidden.
            if (languageRes != 0) {
                languageImg.visibility = View.VISIBLE
                languageImg.setImageResource(languageRes)
            }
        } else if (resources.getBoolean(R.bool.is_tablet)) {
            if (previewImageView != null) {
                // With no profile, the URL is null and the request is sent with no data.
                val profile = ProfileRepository.getInstance(context).getProfile()
                val previewUrl = profile?.getShowLargeImageUrl(currentShow!!.id)

                Coil.imageLoader(previewImageView!!.context).enqueue(
                    ImageRequest.Builder(previewImageView!!.context).data(previewUrl)
                        .target(previewImageView!!).build()
                )
            }
        } else if (previewImageView != null) {
            val profile = ProfileRepository.getInstance(context).getProfile()
            val previewUrl = profile?.getShowMediumImageUrl(currentShow!!.id)

            Coil.imageLoader(previewImageView!!.context).enqueue(
                ImageRequest.Builder(previewImageView!!.context).data(previewUrl)
                    .target(previewImageView!!).build()
            )
        }

        Coil.imageLoader(channelImageView.context)
            .enqueue(
                ImageRequest.Builder(channelImageView.context)
                    .data(
                        CommonUtils
                            .getChannelImageUrl(requireContext(), currentShow!!.channelEpg, false)
                    )
                    .target(channelImageView!!)
                    .build()
            )

        val startTimeTextView =
            rootView.findViewById<TextView>(R.id.details_textview_datetime_start)
        val endTimeTextView = rootView.findViewById<TextView>(R.id.details_textview_datetime_end)

        // showStartTime is used as epoch milliseconds. The start text is the day label, which
        // depends on whether the show is current, plus HH:mm, joined by the standard_space format.
        // The end text is HH:mm inside the end_prefix format.
        val start = Date(currentShow!!.showStartTime)
        val startStr = String.format(
            getString(R.string.standard_space),
            ShowFormatter.formatDayLabel(requireContext(), start, currentShow!!.isCurrent()),
            timeFormat.format(start)
        )
        startTimeTextView.text = startStr
        val endStr = String.format(
            getString(R.string.end_prefix),
            timeFormat.format(Date(currentShow!!.showEndTime))
        )
        endTimeTextView.text = endStr

        // The expiration notice appears only for a recorded ShowRecording that is soon expiring
        // and absent from the archives map. A null extras or archives map makes the comparison
        // with false fail, so the notice stays hidden until extras arrive.
        if ((currentShow is ShowRecording)
            && currentShow!!.isRecorded(requireContext())
            && (extras?.archives?.containsKey(currentShow!!.id) == false)
            && (currentShow as ShowRecording).recordingSoonExpired(requireContext())
        ) {
            val recordingExpirationTextView =
                rootView.findViewById<TextView>(R.id.details_textview_recording_expiration)
            recordingExpirationTextView.visibility = View.VISIBLE
            recordingExpirationTextView.text = currentShow!!.expirationString(requireContext())
            recordingExpirationTextView.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.recordings_expiration
                )
            )
        }

        val titleTextView = rootView.findViewById<TextView>(R.id.details_textview_title)
        // Selecting the TextView lets a marquee-style ellipsis scroll the title.
        titleTextView.setSelected(true)
        titleTextView.text = currentShow!!.title

        updateEvolutionProgress()

        descriptionTextView.text = currentShow!!.showDescription

        val ageImg = rootView.findViewById<ImageView>(R.id.details_imageview_age)
        // An age of 0 means no rating icon. For any other age, the icon comes from ShowFormatter.
        if (currentShow!!.showAge != 0) {
            ageImg.visibility = View.VISIBLE
            ageImg.setImageResource(ShowFormatter.getAgeRatingResId(currentShow!!)!!)
        }
        // The lock shows whenever parental control rejects the show's age, and hides again when
        // the limit allows it. The ageLimit observer in onCreateView re-runs this method.
        lockImageView?.visibility =
            if (ParentalControlRepository.obtain(requireContext())
                    .isAgeAllowed(currentShow!!.showAge)
            ) View.GONE else View.VISIBLE

        // Launched because updatePlayButtonStatus is suspending and this method is not.
        lifecycleScope.launch {
            updatePlayButtonStatus()
            updateRecordingState()
        }
    }

    /**
     * A null downloadIcon hides the state image. A null actionIcon hides the action button, and a
     * null actionLabel gives the button empty text. The label is always shown and both progress
     * bars are always hidden.
     */
    private fun showDownloadState(
        downloadIcon: Int?, downloadLabel: Int, actionIcon: Int?,
        actionLabel: Int?
    ) {
        downloadStateTopProgressBar.visibility = View.GONE
        downloadStateProgressBar.visibility = View.GONE
        if (downloadIcon != null) {
            val icon = ContextCompat.getDrawable(requireContext(), downloadIcon)

            downloadStateImageView.visibility = View.VISIBLE
            downloadStateImageView.setImageDrawable(icon)
        } else {
            downloadStateImageView.visibility = View.GONE
        }

        if (actionIcon != null) {
            downloadButton!!.visibility = View.VISIBLE
            downloadButton.setCompoundDrawablesWithIntrinsicBounds(0, actionIcon, 0, 0)
            downloadButton.text = if ((actionLabel != null)) getString(actionLabel) else ""
        } else {
            downloadButton.visibility = View.GONE
        }

        downloadStateTextView.visibility = View.VISIBLE
        downloadStateTextView.setText(getString(downloadLabel))
    }

    /**
     * Both progress bars show the same percentage against a max of 100, for example 30 gives
     * 30/100. The action button becomes cancel while the download runs.
     */
    private fun showDownloadProgress(progress: Int) {
        downloadStateTopProgressBar.visibility = View.VISIBLE
        downloadStateTopProgressBar.max = 100
        downloadStateTopProgressBar.progress = progress
        downloadStateProgressBar.visibility = View.VISIBLE
        downloadStateProgressBar.max = 100
        downloadStateProgressBar.progress = progress
        downloadStateImageView.visibility = View.GONE
        downloadStateTextView.visibility = View.VISIBLE
        downloadStateTextView.setText(getString(R.string.download_state_downloading))

        downloadButton!!.visibility = View.VISIBLE
        downloadButton.setCompoundDrawablesWithIntrinsicBounds(
            0,
            R.drawable.ic_details_download_error, 0, 0
        )
        downloadButton.text = getString(R.string.details_download_cancel)
    }

    /**
     * A show counts as playable when it is downloaded or mobile-playable. With no channel or no
     * playable source, both play buttons are hidden. For a show that is not downloaded, the first
     * matching warning is shown, checked in this order: mobile limited, old archive, replay
     * limited. isAdded is checked again after each call that may suspend.
     */
    private suspend fun updatePlayButtonStatus() {
        if (!isAdded) {
            return
        }
        var realTime = false
        if (isDownloaded) {
            // download on device, is playable
            realTime = true
        } else {
            // download not present, check mobile playability
            realTime = currentShow!!.isMobilePlayable(requireContext())
        }
        if (channel == null || !realTime) {
            if (!isAdded) {
                return
            }

            playButton.visibility = View.GONE
            startoverButton.visibility = View.GONE

            if (!isDownloaded) {
                if (currentShow!!.isMobileLimited(requireContext(), channel)) {
                    warningTextView!!.setText(R.string.mobile_limited)
                    warningTextView!!.visibility = View.VISIBLE
                } else if (currentShow!!.isOldArchive()) {
                    warningTextView!!.setText(R.string.old_archive)
                    warningTextView!!.visibility = View.VISIBLE
                } else if (currentShow!!.isReplayLimited(channel, realTime)) {
                    warningTextView!!.setText(R.string.replay_limited)
                    warningTextView!!.visibility = View.VISIBLE
                }
            }
            return
        }

        if (!isAdded) {
            return
        }
        playButton.visibility = View.VISIBLE
        warningTextView.visibility = View.GONE

        // A past show with no bookmark gets one button that plays from the start, and the
        // start-over button is hidden. Otherwise the play button plays live or resumes, for
        // example resume for a past show with a bookmark of 300. A start-over button is added when
        // the show allows start-over or is downloaded.
        if (!currentShow!!.isCurrent() && (bookmarkPosition <= 0)) {
            playButton.setOnClickListener { v: View? ->
                v!!.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                startPlayback(true)
            }
            playButton.text = getString(R.string.details_play)
            startoverButton.visibility = View.GONE
        } else {
            playButton.setOnClickListener { v: View? ->
                v!!.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                startPlayback(false)
            }
            playButton.text =
                getString(if (currentShow!!.isCurrent()) R.string.details_live else R.string.details_resume)

            val allowStartOver = currentShow!!.isStartoverable(requireContext())
            if (!isAdded) {
                return
            }

            if (allowStartOver || isDownloaded) {
                startoverButton.visibility = View.VISIBLE
                startoverButton.setOnClickListener { v: View? ->
                    v!!.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                    startPlayback(true)
                }
                startoverButton.text = getString(R.string.details_startover)
            } else {
                startoverButton.visibility = View.GONE
            }
        }
    }

    /**
     * Runs when the view model's labels change, so the people cards redraw with the new labels.
     */
    private fun refreshPeople() {
        peopleHorizontalGridView!!.adapter?.notifyDataSetChanged()
    }

    /**
     * The flags come from extras, and all three are false while extras is null. The series
     * indicator takes precedence over the single-recording indicator. The record button shows when
     * the show is recordable, already recording or downloaded. It says record when there is no
     * recording of either kind. It says manage for a series show with a known channel or an active
     * series recording, or for a non-series show that is archivable. Otherwise it offers delete
     * for a single recording.
     */
    private fun updateRecordingState() {
        if (!isAdded) {
            return
        }
        val isRecording = extras?.recordings?.contains(currentShow!!.id) == true
        val isSerialRecording =
            extras?.serials?.containsKey(currentShow!!.showSerieId) == true
        val isArchived =
            extras?.archives?.containsKey(currentShow!!.id) == true

        if (isSerialRecording) {
            seriesRecordIndicatorImageView?.visibility = View.VISIBLE
            recordIndicatorImageView?.visibility = View.GONE
        } else {
            seriesRecordIndicatorImageView?.visibility = View.GONE
            recordIndicatorImageView?.visibility =
                if (isRecording) View.VISIBLE else View.GONE
        }

        archiveIndicatorImageView
            ?.visibility = if (isArchived) View.VISIBLE else View.GONE

        if (currentShow!!.isRecordable(channel) || isRecording || isDownloaded) {
            recButton.visibility = View.VISIBLE
            recButton.setOnClickListener { v: View? ->
                v!!.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                (context as MainActivity).showRecChoice(currentShow)
            }
            if (!isRecording && !isSerialRecording) {
                recButton
                    .setCompoundDrawablesWithIntrinsicBounds(
                        0, R.drawable.ic_details_rec_off, 0, 0
                    )
                recButton.text = getString(R.string.details_record)
            } else if (((!currentShow!!.showSerieId.isNullOrEmpty())
                        && ((channel != null) || isSerialRecording)) || (currentShow!!.showSerieId.isNullOrEmpty()
                        && currentShow!!.isArchivable(
                    context, channel
                ))
            ) {
                recButton
                    .setCompoundDrawablesWithIntrinsicBounds(
                        0, R.drawable.ic_details_rec_on, 0, 0
                    )
                recButton.text = getString(R.string.details_managerecording)
            } else if (isRecording) {
                recButton
                    .setCompoundDrawablesWithIntrinsicBounds(
                        0, R.drawable.ic_details_rec_delete, 0, 0
                    )
                recButton.text = getString(R.string.details_delete)
            }
        } else {
            recButton.visibility = View.GONE
        }
    }

    /**
     * Maps the offset reported by the base fragment directly onto the MotionLayout progress, and
     * ignores it while the fragment is not added.
     */
    override fun onOffsetChanged(offset: Float) {
        if (isAdded) {
            rootMotionLayout.progress = offset
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_details, container, false)
        rootMotionLayout =
            rootView.findViewById(R.id.details_layout_root)

        val previewLayout =
            rootView.findViewById<ConstraintLayout>(R.id.details_layout_preview)
        // Clips the preview's children to the layout's outline.
        previewLayout.clipToOutline = true

        timeFormat.timeZone = NotificationConfig.zurichTimeZone

        descriptionTextView = rootView.findViewById(R.id.details_textview_description)

        // Without a show argument, the view is returned with only the root and description bound,
        // and none of the buttons, observers or loads are set up.
        val extraCurrentShow = requireArguments().getSerializableCompat(
            "EXTRA_CURRENT_SHOW", Show::class.java)
        if (extraCurrentShow == null) {
            return rootView
        }
        currentShow = extraCurrentShow

        val args = arguments
        // EXTRA_MAXIMIZE starts the MotionLayout at its end state, progress 1.0.
        if (args != null && args.getBoolean("EXTRA_MAXIMIZE")) {
            rootMotionLayout!!.progress = 1.0f
        }

        isEvent = currentShow is ShowEvent

        recordIndicatorImageView = rootView.findViewById(R.id.details_recindicator)
        seriesRecordIndicatorImageView =
            rootView.findViewById(R.id.details_srecindicator)
        archiveIndicatorImageView = rootView.findViewById(R.id.details_archiveindicator)

        previewImageView =
            rootView.findViewById<ImageView?>(R.id.details_imageview_preview)
        lockImageView = rootView.findViewById<ImageView?>(R.id.details_imageview_lock)
        playButton = rootView.findViewById(R.id.details_button_play)
        startoverButton =
            rootView.findViewById(R.id.details_button_startover)
        recButton = rootView.findViewById(R.id.details_button_rec)
        deleteButton = rootView.findViewById(R.id.details_button_delete)
        downloadButton = rootView.findViewById(R.id.details_button_download)
        evolutionProgressBar =
            rootView.findViewById(R.id.details_progressbar_evolution)
        subtitleTextView =
            rootView.findViewById(R.id.details_textview_subtitle)
        tvShowTextView = rootView.findViewById(R.id.details_textview_tvshow)
        countryYearTextView =
            rootView.findViewById(R.id.details_textview_countryyearcategory)
        warningTextView = rootView.findViewById(R.id.details_textview_warning)
        channelImageView =
            rootView.findViewById(R.id.details_imageview_channellogo)

        downloadStateImageView =
            rootView.findViewById(R.id.details_imageview_download_state)
        downloadStateTextView =
            rootView.findViewById(R.id.details_textview_download_state)
        downloadStateProgressBar =
            rootView.findViewById(R.id.details_progressbar_download_state)
        downloadStateTopProgressBar =
            rootView.findViewById(R.id.details_progress_top)

        peopleHorizontalGridView =
            rootView.findViewById(R.id.details_horizontalgridview_people)
        peoplePresenter = PeoplePresenter(requireContext(), onPeopleListener)
        peopleAdapter = ArrayObjectAdapter(peoplePresenter)
        // A local ItemBridgeAdapter, named like the field, that connects the leanback presenter
        // adapter to the RecyclerView-based grid.
        val peopleAdapter = ItemBridgeAdapter()
        peopleAdapter.setAdapter(this.peopleAdapter)
        peopleHorizontalGridView.adapter = peopleAdapter
        peopleHorizontalGridView.layoutManager =
            LinearLayoutManager(
                peopleHorizontalGridView.context,
                RecyclerView.HORIZONTAL, false
            )
        peopleHorizontalGridView.setHasFixedSize(true)

        c2cLayout = rootView.findViewById(R.id.details_c2c_background)
        c2cVerticalGridView =
            rootView.findViewById(R.id.details_c2c_verticalgridview)
        c2cAdapter = ShowCardPresenter(requireContext(), onCardListener)

        // A single-column vertical grid. Its adapter is set later, only when loadServerFields
        // finds related content.
        val layoutManager =
            GridLayoutManager(c2cVerticalGridView.context, 1, RecyclerView.VERTICAL, false)

        c2cVerticalGridView.layoutManager = layoutManager
        c2cVerticalGridView.setHasFixedSize(true)
        c2cLayout!!.visibility = View.GONE

        // The channel is resolved first because the play and record logic depends on it. Observers
        // are registered only if the fragment is still added. For events, sports data changes
        // re-run the button updates. The four refresh calls then run in order, so loadServerFields
        // sees the local fields already set up, and the buttons are computed with the merged show.
        lifecycleScope.launch {
            val channelRepository = ChannelRepository.getInstance(context)
            channel = channelRepository
                .getChannelById(currentShow!!.channelEpg)

            if (!isAdded) {
                return@launch
            }
            viewModel.extras.observe(viewLifecycleOwner) { extras -> applyExtras(extras) }
            viewModel.labels.observe(viewLifecycleOwner) { labels -> refreshPeople() }

            if (isEvent) {
                MySportsRepository.get(requireContext()).sportsLiveData
                    .observe(
                        viewLifecycleOwner
                    ) {
                        lifecycleScope.launch {
                            updatePlayButtonStatus()
                            updateRecordingState()
                        }
                    }
            }

            refreshLocalFields()
            loadServerFields()
            updatePlayButtonStatus()
            updateRecordingState()
        }

        // Any change to the parental age limit redraws the local fields, which updates the lock
        // icon.
        ParentalControlRepository.obtain(requireContext()).ageLimit
            .observe(viewLifecycleOwner) {
                if (isAdded) {
                    refreshLocalFields()
                }
            }

        // The current list is applied at once so the download section is correct before the first
        // frame. The observer then handles each later change, including the latest value LiveData
        // delivers when it becomes active.
        val downloads = DownloadRepository.getInstance(requireContext()).getDownloads()
        onDownloadChange(downloads.value)
        downloads.observe(viewLifecycleOwner) { list -> onDownloadChange(list) }
        return rootView
    }

    /**
     * Fixed title string this fragment exposes through the base class.
     */
    override val title = "DetailsFragment"


}
