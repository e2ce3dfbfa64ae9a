/*
 * Presents a bottom sheet of recording actions for one show passed in the arguments, and carries
 * out the action the user picks. onCreateView reads the show and its local recording flags. A
 * coroutine then resolves the channel, asks RecordingChoices for the allowed choices and hands
 * them to showChoices. showChoices either runs a lone immediate choice at once, or binds the show
 * details, reveals one button per choice and sets the initial focus. Each handler calls
 * RecordingRepository, mirrors a success into ExtrasRepository, reports through Utils and
 * dismisses the sheet. availableChoices must be assigned before showChoices and adjustSheetHeight
 * read it.
 */
package soldevik

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.lifecycleScope
import app.channel.ChannelRepository
import app.profile.ProfileRepository
import app.repository.ExtrasRepository
import app.repository.RecordingRepository
import app.services.MatomoService
import app.util.NotificationConfig
import app.util.ShowFormatter
import app.util.Utils
import app.util.getSerializableCompat
import ch.talronor.tv.entities.local.ExtrasRecordings
import ch.talronor.tv.entities.remote.Channel
import ch.talronor.tv.entities.remote.Show
import ch.talronor.tv.entities.remote.ShowSerie
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.talronor.player.R
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class RecChoiceDialogFragment: BottomSheetDialogFragment() {

    // UI elements
    private lateinit var rootLayout: ConstraintLayout
    private lateinit var titleTextView: TextView
    private lateinit var recIndicatorImageView: ImageView
    private lateinit var srecIndicatorImageView: ImageView
    private lateinit var startTimeTextView: TextView
    private lateinit var endTimeTextView: TextView
    private lateinit var serieCancelButton: Button
    private lateinit var serieDeleteButton: Button
    private lateinit var serieAllRecButton: Button
    private lateinit var singleRecButton: Button
    private lateinit var singleDeleteButton: Button
    private lateinit var archiveButton: Button
    private lateinit var singleTextView: TextView
    private lateinit var serieTextView: TextView
    private lateinit var rootView: View

    // Data
    private lateinit var currentShow: Show
    /**
     * Null until the onCreateView coroutine resolves it, and stays null if the repository finds no
     * channel for the show. For a series with no serial recording, showChoices uses null to move
     * initial focus from the record-all button to the delete-all button.
     */
    private var currentChannel: Channel? = null
    /**
     * Each pair holds a choice key, such as CHOICE_SINGLE_REC_RECORD, and a string resource id.
     * The id is used as button text, or as the message shown for CHOICE_TOAST. Assigned only
     * inside the onCreateView coroutine.
     */
    private lateinit var availableChoices: List<Pair<String, Int>>
    private var isSerie: Boolean = false
    private var isRecorded: Boolean = false
    /**
     * True when the show belongs to a serial recording. It drives the indicator icon, the
     * retention text and the focus, and is passed to buildChoices as isSeries.
     */
    private var isSerialRecorded: Boolean = false
    /**
     * Holds the profile permission only; it is false when no profile is loaded. It is combined
     * with the show's own archivability before being passed on.
     */
    private var canArchive: Boolean = false
    /**
     * Snapshot of the recordings LiveData, taken once in onCreateView. It may be null and is not
     * observed, so later changes do not refresh the sheet.
     */
    private var extras: ExtrasRecordings? = null

    /**
     * Shows hours and minutes only. Its time zone is replaced in onCreateView before any
     * formatting, so the times shown do not follow the device zone.
     */
    private val dateFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_recchoice, container, false)

        dateFormat.timeZone = NotificationConfig.zurichTimeZone

        val args = requireArguments()
        // Without a show argument the inflated view is returned as is: no views are looked up and
        // no choices are built.
        currentShow = args.getSerializableCompat("EXTRA_CURRENT_SHOW", Show::class.java) ?: return rootView
        isSerie = currentShow is ShowSerie
        isRecorded = currentShow.isRecorded(requireContext())
        isSerialRecorded = currentShow.isSerialRecorded(requireContext())
        // A missing profile counts as no archive permission.
        canArchive = ProfileRepository.getInstance(context).getProfile()?.hasArchivePermission() ?: false
        extras = ExtrasRepository.getInstance(context).recordingsLiveData.value

        // Reference all views
        rootLayout = rootView.findViewById(R.id.recchoice_layout_root)
        titleTextView = rootView.findViewById(R.id.recchoice_textview_showtitle)
        recIndicatorImageView = rootView.findViewById(R.id.recchoice_imageview_recindicator)
        srecIndicatorImageView = rootView.findViewById(R.id.recchoice_imageview_srecindicator)
        startTimeTextView = rootView.findViewById(R.id.recchoice_textview_datetime_start)
        endTimeTextView = rootView.findViewById(R.id.recchoice_textview_datetime_end)
        serieCancelButton = rootView.findViewById(R.id.recchoice_button_record_seriecancel)
        serieDeleteButton = rootView.findViewById(R.id.recchoice_button_record_seriedelete)
        serieAllRecButton = rootView.findViewById(R.id.recchoice_button_record_serialrec)
        singleRecButton = rootView.findViewById(R.id.recchoice_button_recordshow)
        singleDeleteButton = rootView.findViewById(R.id.recchoice_button_deleteshow)
        archiveButton = rootView.findViewById(R.id.recchoice_button_archive)
        singleTextView = rootView.findViewById(R.id.recchoice_textview_single_title)
        serieTextView = rootView.findViewById(R.id.recchoice_textview_serie_title)

        // Runs in the fragment's lifecycleScope, so it is cancelled with the fragment. The view is
        // returned before the choices exist.
        lifecycleScope.launch {
            val repository = ChannelRepository.getInstance(context)
            currentChannel = repository.getChannelById(currentShow.channelEpg)

            val isArchived = currentShow.isArchived(requireContext())
            val archivable = currentShow.isArchivable(requireContext())

            // canArchive needs both the profile permission and the show's archivability; a
            // permitted profile with a non-archivable show gives false. The flags go under the
            // parameter names shown: isSerialRecorded as isSeries, isArchived as inSeries and
            // isSerie as isSpecial.
            availableChoices = RecordingChoices.buildChoices(
                context = requireContext(),
                show = currentShow,
                channel = currentChannel,
                isRecorded = isRecorded,
                isSeries = isSerialRecorded,
                canArchive = canArchive && archivable,
                inSeries = isArchived,
                isSpecial = isSerie
            )
            showChoices()
        }

        return rootView
    }

    override fun onResume() {
        super.onResume()
        // Limit the sheet width on tablets in landscape
        val configuration = requireActivity().resources.configuration
        if (resources.getBoolean(R.bool.is_tablet) && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            dialog?.window?.setLayout(
                resources.getDimension(R.dimen.recchoice_tablet_max_width).toInt(),
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
    }

    /**
     * Suspending because a lone record choice calls addRecording directly, which waits on the
     * repository.
     */
    private suspend fun showChoices() {
        // A single immediate choice is carried out without showing the choices
        if (availableChoices.size == 1) {
            val allowedChoices = listOf(
                "CHOICE_TOAST",
                "CHOICE_SINGLE_REC_RECORD",
                "CHOICE_SINGLE_REC_DELETE",
            )
            // A lone choice outside this list, such as CHOICE_SINGLE_REC_ARCHIVE, falls through
            // and is shown as a normal button. An empty list also falls through and shows no
            // action buttons.
            if (availableChoices.first().first in allowedChoices) {
                // Record adds the recording and dismisses. Delete opens the confirmation from
                // removeRecording, and dismissal happens only in its confirm handler. Toast shows
                // the pair's message and dismisses.
                when (availableChoices.first().first) {
                    "CHOICE_SINGLE_REC_RECORD" -> addRecording()
                    "CHOICE_SINGLE_REC_DELETE" -> removeRecording()
                    "CHOICE_TOAST" -> {
                        Utils.showMessageResource(context, availableChoices.first().second)
                        dismissDialog()
                    }
                }
                rootLayout.post {
                    adjustSheetHeight()
                }
                // Returning here skips binding the details and making rootView visible.
                return
            }
        }

        // Only this path makes the content visible.
        rootView.visibility = View.VISIBLE

        bindShowDetails()

        // A series show gets only the series heading. A non-series show with any series choice
        // gets both headings. Otherwise neither heading's visibility is changed here.
        if (isSerie) {
            singleTextView.visibility = View.GONE
            serieTextView.visibility = View.VISIBLE
        } else if (
            listOf(
                "CHOICE_SREC_CANCEL_ALL",
                "CHOICE_SREC_DELETE_ALL",
                "CHOICE_SREC_RETENTION_1",
                "CHOICE_SREC_RETENTION_5",
                "CHOICE_SREC_RETENTION_10",
                "CHOICE_SREC_RETENTION_ALL",
            ).any { it in availableChoices.map { pair -> pair.first } }) {
            singleTextView.visibility = View.VISIBLE
            serieTextView.visibility = View.VISIBLE
        }


        // Each key reveals its button and wires its handler, with the text taken from the pair's
        // resource id. CHOICE_SREC_RETENTION_ALL is the exception: its button keeps its layout
        // text. Keys with no case here, like CHOICE_SREC_RETENTION_5, add no button.
        for (choice in availableChoices) {
            when (choice.first) {
                "CHOICE_SREC_RETENTION_ALL" -> {
                    // Links right focus from the delete-all button to the record-all button, and
                    // only when the latter is shown.
                    serieDeleteButton.nextFocusRightId = R.id.recchoice_button_record_serialrec
                    serieAllRecButton.visibility = View.VISIBLE
                    serieAllRecButton.setOnClickListener(::onSerieRecordClick)
                }
                "CHOICE_SREC_CANCEL_ALL" -> {
                    serieCancelButton.visibility = View.VISIBLE
                    serieCancelButton.text = getString(choice.second)
                    serieCancelButton.setOnClickListener(::onUnscheduleClick)
                }
                "CHOICE_SREC_DELETE_ALL" -> {
                    serieDeleteButton.visibility = View.VISIBLE
                    serieDeleteButton.text = getString(choice.second)
                    serieDeleteButton.setOnClickListener(::showRemoveSerieDialog)
                }
                "CHOICE_SINGLE_REC_ARCHIVE" -> {
                    archiveButton.visibility = View.VISIBLE
                    archiveButton.text = getString(choice.second)
                    archiveButton.setOnClickListener(::onArchiveClick)
                }
                "CHOICE_SINGLE_REC_RECORD" -> {
                    singleRecButton.visibility = View.VISIBLE
                    singleRecButton.text = getString(choice.second)
                    singleRecButton.setOnClickListener(::onRecordClick)
                }
                "CHOICE_SINGLE_REC_DELETE" -> {
                    singleDeleteButton.visibility = View.VISIBLE
                    singleDeleteButton.text = getString(choice.second)
                    singleDeleteButton.setOnClickListener(::onDeleteClick)
                }
            }
        }

        // For a non-series show that is neither serially recorded nor recorded but has a non-empty
        // showSerieId, focus goes to the record-all button. The same show with an empty
        // showSerieId focuses the single record button. A non-series show that is both serially
        // recorded and recorded focuses single delete.
        if (isSerie) {
            if (isSerialRecorded) {
                serieCancelButton.requestFocus()
            } else {
                if (currentChannel != null) {
                    serieAllRecButton.requestFocus()
                } else {
                    serieDeleteButton.requestFocus()
                }
            }
        } else {
            if (isSerialRecorded) {
                if (isRecorded) {
                    singleDeleteButton.requestFocus()
                } else {
                    singleRecButton.requestFocus()
                }
            } else {
                if (!isRecorded && !currentShow.showSerieId.isNullOrEmpty()) {
                    serieAllRecButton.requestFocus()
                } else {
                    if (isRecorded) singleDeleteButton.requestFocus() else singleRecButton.requestFocus()
                }
            }
        }

        // Posted so the sizing runs after the next layout pass, when measuredHeight reflects the
        // revealed buttons.
        rootLayout.post {
            adjustSheetHeight()
        }
    }

    /**
     * Sizes the sheet to its content only when more than one choice is offered. It sets the
     * container's height and the peek height to the content's measured height, then expands the
     * sheet so the whole list shows without dragging. The casts expect the parent to carry
     * CoordinatorLayout params with a BottomSheetBehavior, as in a bottom sheet dialog.
     */
    private fun adjustSheetHeight() {
        val params = (rootLayout.parent as View).layoutParams as CoordinatorLayout.LayoutParams
        val behavior = params.behavior as BottomSheetBehavior<*>?
        if (availableChoices.size > 1) {
            (rootLayout.parent as View).layoutParams.height = rootLayout.measuredHeight
            rootLayout.parent.requestLayout()
            behavior?.peekHeight = rootLayout.measuredHeight
            behavior?.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    /**
     * Asks for confirmation before deleting all episodes. Only the positive button leads to
     * removeSerialRecording; the neutral one just closes the alert.
     */
    private fun showRemoveSerieDialog(view: View) {
        AlertDialog.Builder(requireContext())
            .setMessage(getString(R.string.recchoice_srecremove_message))
            .setNeutralButton(this.resources.getString(R.string.cancel), ::onCancelSerieClick)
            .setPositiveButton(this.resources.getString(R.string.recchoice_srecremove_positive), ::onRemoveSerieConfirmed)
            .show()
    }

    /**
     * Deletes every recording of the series by showSerieId. On success it tracks the event and
     * drops the series from ExtrasRepository; on failure it reports a connection problem. The
     * sheet is dismissed either way.
     */
    private fun removeSerialRecording() {
        lifecycleScope.launch {
            val selectedSerialId = currentShow.showSerieId!!
            val repository = RecordingRepository.getInstance(context)
            val deleted = repository.removeSerialRecording(selectedSerialId)

            if (deleted) {
                MatomoService.getInstance().trackEvent(null, "DELETE_ALL_EPISODES")
                ExtrasRepository.getInstance(context).removeSerieRecordings(currentShow as ShowSerie)
            } else {
                Utils.showConnectionFailed(context)
            }
            dismissDialog()
        }
    }

    /**
     * The id is read before the coroutine starts. On success the serial entry is removed from the
     * extras and their cache invalidated, then a confirmation is shown. Failure reports a
     * connection problem, and the sheet is dismissed in both cases.
     */
    private fun onUnscheduleClick(view: View) {
        val selectedSerialId = currentShow.showSerieId!!
        lifecycleScope.launch {
            val repository = RecordingRepository.getInstance(context)
            val unscheduled = repository.unscheduleSerialRecording(selectedSerialId)

            if (unscheduled) {
                MatomoService.getInstance().trackEvent(null, "CANCEL_SERIAL_RECORDINGS")
                val extrasRepository = ExtrasRepository.getInstance(context)
                extrasRepository.removeSerial(selectedSerialId)
                extrasRepository.invalidateCache()
                Utils.showMessageResource(context, R.string.recchoice_serial_unscheduled)
            } else {
                Utils.showConnectionFailed(context)
            }
            dismissDialog()
        }
    }

    /**
     * Retention 0 is the record-all case, matching the CHOICE_SREC_RETENTION_ALL button and the
     * retention-all toast.
     */
    private fun onSerieRecordClick(view: View) {
        addSerialRecording(0)
    }


    /**
     * Picks the warning text by whether the show id is among the extras archives, so an archived
     * show gets the archive removal message. Both variants confirm through
     * onRemoveRecordingConfirmed.
     */
    private fun removeRecording() {
        val archive = extras?.archives?.containsKey(currentShow.id) == true
        AlertDialog.Builder(requireContext())
                .setMessage(
                    getString(
                        if(archive) R.string.recchoice_removearch_message
                        else R.string.recchoice_removerec_message
                    )
                ).setNeutralButton(this.resources.getString(R.string.cancel), ::onCancelClick)
                .setPositiveButton(this.resources.getString(R.string.recchoice_removerec_positive), ::onRemoveRecordingConfirmed)
                .show()
    }

    /**
     * The alert closes itself on any button, so this neutral handler needs no body.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun onCancelClick(di: DialogInterface, i: Int) {}

    @Suppress("UNUSED_PARAMETER")
    private fun onRemoveRecordingConfirmed(di: DialogInterface, i: Int) {
        lifecycleScope.launch {
            MatomoService.getInstance().trackEvent(null, "DELETE_RECORDING")
            val repository = RecordingRepository.getInstance(context)

            val deleted = repository.removeRecording(currentShow.id)

            if (deleted) {
                ExtrasRepository.getInstance(context).removeRecording(currentShow.id)
                Utils.showMessageResource(context, R.string.recchoice_single_message_deleted)
            } else {
                Utils.showConnectionFailed(context)
            }
            dismissDialog()
        }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onCancelSerieClick(di: DialogInterface, i: Int) {}

    @Suppress("UNUSED_PARAMETER")
    private fun onRemoveSerieConfirmed(di: DialogInterface, i: Int) = removeSerialRecording()

    /**
     * On result 0 the recording is mirrored into ExtrasRepository with a confirmation. Result 1
     * reports a connection failure and 2 the recording quota message; any other value shows
     * nothing. The isAdded check after the suspending call returns early when the fragment is
     * detached, which also skips dismissDialog.
     */
    private suspend fun addRecording() {
        val repository = RecordingRepository.getInstance(context)

        when (repository.addRecording(currentShow)) {
            0 -> {
                if (!isAdded) return
                MatomoService.getInstance().trackEvent(null, "ADD_RECORDING")
                ExtrasRepository.getInstance(context).addRecording(currentShow.id)
                Utils.showMessageResource(context, R.string.recchoice_single_message_recorded)
            }
            1 -> Utils.showConnectionFailed(context)
            2 -> Utils.showMessageResource(context, R.string.recquota_exceeded)
        }
        dismissDialog()
    }

    /**
     * Uses the same result codes as addRecording, with 2 mapped to the archive quota message. On 0
     * the show's archive entry is cleared from the extras. showId is captured before the coroutine
     * starts.
     */
    private fun archive() {
        val showId = currentShow.id
        lifecycleScope.launch {
            val repository = RecordingRepository.getInstance(requireContext())
            when (repository.archive(showId)) {
                0 -> {
                    MatomoService.getInstance().trackEvent(null, "ARCHIVE")
                    ExtrasRepository.getInstance(context).clearArchive(currentShow.id)
                    Utils.showMessageResource(context, R.string.recchoice_single_message_archived)
                }
                1 -> Utils.showConnectionFailed(context)
                2 -> Utils.showMessageResource(context, R.string.archquota_exceeded)
            }
            dismissDialog()
        }
    }

    /**
     * A series show sends its showSerieId, any other show its own id. retention goes to the
     * repository and into the extras, and chooses the toast: 0 gives the record-all message, 1 the
     * retention1 message, and 5 formats the generic retention message with 5.
     */
    private fun addSerialRecording(retention: Int) {
        lifecycleScope.launch {
            val showSerieId = if(isSerie) currentShow.showSerieId!! else currentShow.id
            val repository = RecordingRepository.getInstance(context)
            when (repository.addSerialRecording(showSerieId, retention)) {
                0 -> {
                    MatomoService.getInstance().trackEvent(null, "ADD_SERIAL_RECORDINGS")
                    ExtrasRepository.getInstance(context).setSerial(currentShow.showSerieId!!, retention)
                    ExtrasRepository.getInstance(context).invalidateCache()
                    // Returns before the toast and dismissDialog when the fragment was detached
                    // while waiting.
                    if (!isAdded) return@launch
                    Utils.showToast(
                        context,
                        when (retention) {
                            0 -> resources.getString(R.string.recchoice_serial_scheduled_all)
                            1 -> resources.getString(R.string.recchoice_serial_scheduled_retention1)
                            else -> String.format(resources.getString(R.string.recchoice_serial_scheduled_retentionx), retention)
                        }
                    )
                }
                1 -> Utils.showConnectionFailed(context)
                2 -> Utils.showMessageResource(context, R.string.recquota_exceeded)
            }
            dismissDialog()
        }
    }

    /**
     * addRecording suspends, so the click launches it in lifecycleScope.
     */
    private fun onRecordClick(view: View) {
        lifecycleScope.launch {
            addRecording()
        }
    }

    private fun onDeleteClick(view: View) {
        removeRecording()
    }

    private fun onArchiveClick(view: View) {
        archive()
    }

    private fun dismissDialog() {
        dismiss()
    }

    /**
     * Fills in the title and times from the show. The start and end epoch milliseconds are
     * formatted with dateFormat, and the start also gets a day label from ShowFormatter. When both
     * flags are set, the serial indicator is shown instead of the single one.
     */
    private fun bindShowDetails() {
        titleTextView.text = currentShow.title
        val date = Date(currentShow.showStartTime)
        startTimeTextView.text = String.format(resources.getString(R.string.standard_space),
            ShowFormatter.formatDayLabel(requireContext(), date, currentShow.isCurrent()),
            dateFormat.format(date)
        )
        endTimeTextView.text = String.format(resources.getString(R.string.end_prefix),
            dateFormat.format(Date(currentShow.showEndTime)))
        if (isSerialRecorded) {
            srecIndicatorImageView.visibility = View.VISIBLE
        } else if (isRecorded) {
            recIndicatorImageView.visibility = View.VISIBLE
        }
        // For a series the end time is hidden but keeps its space, and the start field shows the
        // retention instead. A stored retention of 0, 1, 5 or 10 picks its message, so a stored 5
        // shows retention_info_5. A missing entry or any other value shows the none text.
        if(isSerie) {
            endTimeTextView.visibility = View.INVISIBLE
            if (isSerialRecorded) {
                startTimeTextView.text = resources.getString(
                    when (extras?.serials?.get(currentShow.showSerieId!!)) {
                        0 -> R.string.recchoice_serial_retention_info_all
                        1 -> R.string.recchoice_serial_retention_info_1
                        5 -> R.string.recchoice_serial_retention_info_5
                        10 -> R.string.recchoice_serial_retention_info_10
                        else -> R.string.recchoice_serial_retention_info_none
                    }
                )
            } else {
                startTimeTextView.text = resources.getString(R.string.recchoice_serial_retention_info_none)
            }
        }
    }
}
