/*
 * Builds the recording action menu for a show as ordered pairs of a choice key and a string
 * resource id. buildChoices picks its branch from whether the show can be recorded, is already
 * recorded, belongs to a series or is special, and whether it carries a serie id. Delete labels go
 * through resolveSerialAction, which chooses remove or cancel wording, and then resourceForType,
 * which maps that wording key to a string id.
 */
package soldevik

import android.content.Context
import com.talronor.player.R.string as RecordingStringIds
import ch.talronor.tv.entities.remote.Channel
import ch.talronor.tv.entities.remote.Show
import ch.talronor.tv.entities.remote.ShowSerie

object RecordingChoices {
    /**
     * Each known key has a normal and an active label, and active picks the latter; any other key
     * yields 0, which is not a valid resource id.
     */
    fun resourceForType(type: String, active: Boolean): Int = when (type) {
        "SERIAL_STD_REMOVE" -> if (active) RecordingStringIds.removeActive else RecordingStringIds.remove
        "SERIAL_STD_CANCEL" -> if (active) RecordingStringIds.cancelActive else RecordingStringIds.cancel
        "SERIAL_STD_REMOVEFROMSERIE" -> if (active) RecordingStringIds.removeFromSerieActive else RecordingStringIds.removeFromSerie
        "SERIAL_STD_CANCELFROMSERIE" -> if (active) RecordingStringIds.cancelFromSerieActive else RecordingStringIds.cancelFromSerie
        else -> 0
    }

    /**
     * Removable wins over cancellable, and when neither holds the cancel wording is still used:
     * isRemovable false, isCancellable false, inSeries true gives cancelFromSerie, the same as
     * isCancellable true with inSeries true.
     */
    private fun resolveSerialAction(
        active: Boolean, isRemovable: Boolean, isCancellable: Boolean, inSeries: Boolean
    ): Int = if (isRemovable) {
        if (inSeries) resourceForType("SERIAL_STD_REMOVEFROMSERIE", active)
        else resourceForType("SERIAL_STD_REMOVE", active)
    } else if (isCancellable) {
        if (inSeries) resourceForType("SERIAL_STD_CANCELFROMSERIE", active)
        else resourceForType("SERIAL_STD_CANCEL", active)
    } else {
        resourceForType(if (inSeries) "SERIAL_STD_CANCELFROMSERIE" else "SERIAL_STD_CANCEL", active)
    }

    fun buildChoices(
        context: Context,
        show: Show,
        channel: Channel?,
        isRecorded: Boolean,
        isSeries: Boolean,
        canArchive: Boolean,
        inSeries: Boolean,
        isSpecial: Boolean,
    ): List<Pair<String, Int>> {
        val choices = ArrayList<Pair<String, Int>>()
        choices.clear()
        val recordable = show.isRecordable(channel)
        // Only a show that offers nothing at all gets the lone toast entry.
        if (!recordable && !isRecorded && !isSeries && !isSpecial) {
            choices.add(Pair("CHOICE_TOAST", RecordingStringIds.toast))
        } else if (show.showSerieId.isNullOrEmpty()) {
            if (isRecorded) {
                // isEnded is passed as removable, isCurrent as cancellable and isSeries as the
                // series flag, with active false: an ended recording of a series gets
                // removeFromSerie.
                choices.add(
                    Pair(
                        "CHOICE_SINGLE_REC_DELETE",
                        resolveSerialAction(false, show.isEnded(), show.isCurrent(), isSeries)
                    )
                )
                // Archive is offered only when not archived yet and archiving is allowed.
                if (!inSeries && canArchive) choices.add(
                    Pair(
                        "CHOICE_SINGLE_REC_ARCHIVE",
                        RecordingStringIds.archive
                    )
                )
            } else if (recordable) {
                choices.add(
                    Pair(
                        "CHOICE_SINGLE_REC_RECORD",
                        if (isSeries) RecordingStringIds.recordSerieSingle
                        else RecordingStringIds.recordSingle,
                    )
                )
            }
        } else {
            // Special shows with a serie id skip the single-show choices and get only the
            // series-wide entries below.
            if (!isSpecial) {
                if (isRecorded) {
                    choices.add(
                        Pair(
                            "CHOICE_SINGLE_REC_DELETE",
                            resolveSerialAction(false, show.isEnded(), show.isCurrent(), isSeries)
                        )
                    )
                    if (!inSeries && canArchive) choices.add(
                        Pair(
                            "CHOICE_SINGLE_REC_ARCHIVE",
                            RecordingStringIds.archive
                        )
                    )
                } else if (recordable) {
                    choices.add(
                        Pair(
                            "CHOICE_SINGLE_REC_RECORD",
                            if (isSeries) RecordingStringIds.recordSerieSingle
                            else RecordingStringIds.recordSingle
                        )
                    )
                }
            }
            // Delete-all is added only when the show is a ShowSerie whose hasRecordedChilds check
            // passes.
            if (isSeries) {
                choices.add(
                    Pair(
                        "CHOICE_SREC_CANCEL_ALL",
                        RecordingStringIds.cancelAllSeries
                    )
                )
                if (show is ShowSerie && show.hasRecordedChilds(context)) choices.add(
                    Pair(
                        "CHOICE_SREC_DELETE_ALL",
                        RecordingStringIds.deleteAllSeries
                    )
                )
            }
            // Retention for the whole series needs a non-null, recordable channel and is never
            // offered together with the series cancel and delete entries.
            if (!isSeries && channel != null && channel.recordable) {
                choices.add(
                    Pair(
                        "CHOICE_SREC_RETENTION_ALL",
                        RecordingStringIds.retentionAllSeries
                    )
                )
            }
        }
        // Order follows insertion: a recorded show with a serie id, isSeries true, inSeries false,
        // canArchive true and recorded children yields DELETE, ARCHIVE, SREC_CANCEL_ALL,
        // SREC_DELETE_ALL.
        return choices
    }
}
