/*
 * Turns an ExoPlayer Format into a display label for track menus. getTrackName first classifies
 * the format as video, audio or other. It then composes role, resolution and bitrate for video,
 * and language and role for the rest, falling back to the format's own label. Pieces are joined
 * through the ExoPlayer list string resource and empty ones are skipped. A fully empty result
 * becomes the unknown-track string.
 */
package player

import android.content.Context
import android.content.res.Resources
import android.text.TextUtils
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.ui.R.string as ExoPlayerUiStrings
import com.google.android.exoplayer2.ui.TrackNameProvider
import com.talronor.player.R.string as RecordingStringIds
import com.google.android.exoplayer2.util.Assertions
import com.google.android.exoplayer2.util.MimeTypes
import java.util.Locale

class TrackLabelFormatter(private val context: Context, resources: Resources = context.resources) : TrackNameProvider {

    private val resources: Resources = Assertions.checkNotNull(resources)

    override fun getTrackName(
        format: Format
    ):String {
        val trackName = when(trackType(format)){
            // video
            2 -> joinLabels(roleLabel(format),resolutionLabel(format),bitrateLabel(format))
            // audio
            1 -> joinLabels(buildLabel(format))
            else -> buildLabel(format)
        }
        // The inner return leaves getTrackName directly with the unknown-track string.
        return trackName.ifEmpty {
            return resources.getString(ExoPlayerUiStrings.exo_track_unknown)
        }

    }

    private fun bitrateLabel(format: Format): String {
        // Converts bits per second to megabits for the resource string: 2500000 becomes 2.5.
        return if (format.bitrate == Format.NO_VALUE) "" else resources.getString(ExoPlayerUiStrings.exo_track_bitrate, format.bitrate / 1000000f)
    }

    private fun buildLabel(format: Format): String {
        // Uses the format label only when both language and role are empty, then capitalises the
        // first character.
        return joinLabels(languageLabel(format),roleLabel(format)).ifEmpty { fallbackLabel(format) }.replaceFirstChar { it.uppercaseChar() }
    }

    private fun fallbackLabel(format: Format)= format.label ?:""

    private fun languageLabel(format: Format):String{

        // Two specific codes map to app strings, and und, empty or missing give an empty piece.
        // Any other tag uses the display name of the parsed tag in the default locale.
        return when (format.language){
            "qaa" ->  context.getString(RecordingStringIds.player_audio_vo)
            "qad" ->  context.getString(RecordingStringIds.player_audio_blind)
            "und", "", null -> ""
            else -> format.language!!.let { Locale.forLanguageTag(it).displayName }
        }
    }

    private fun resolutionLabel(format: Format):String {
        return if (format.width == Format.NO_VALUE || format.height == Format.NO_VALUE) "" else resources.getString(ExoPlayerUiStrings.exo_track_resolution, format.width, format.height)
    }

    private fun roleLabel(format: Format):String {
        // Each matching flag appends its label, so a format with several flags gets all of them in
        // this order.
        var result = ""

        // alternate
        if ((format.roleFlags and 2) != 0){
            result = resources.getString(ExoPlayerUiStrings.exo_track_role_alternate)
        }

        // supplementary
        if ((format.roleFlags and 4) != 0){
            result = joinLabels(result,resources.getString(ExoPlayerUiStrings.exo_track_role_supplementary))
        }

        // commentary
        if ((format.roleFlags and 8) != 0){
            result = joinLabels(result,resources.getString(ExoPlayerUiStrings.exo_track_role_commentary))
        }

        // hearing impaired
       if ((format.roleFlags and 0x440) != 0){
           result = joinLabels(result,resources.getString(RecordingStringIds.player_hearing_impaired))
       }

        return result
    }

    // 2 = video, 1 = audio, -1 = unknown
    private fun trackType(format: Format):Int {
        // The sample MIME type wins. After it, the codecs string, then video dimensions, then
        // audio channel count or sample rate are tried in turn.
        if (MimeTypes.getTrackType(format.sampleMimeType) != -1) {
            return MimeTypes.getTrackType(format.sampleMimeType)
        } else if (MimeTypes.getVideoMediaMimeType(format.codecs) != null) {
            return 2
        } else if (MimeTypes.getAudioMediaMimeType(format.codecs) != null) {
            return 1
        } else if (format.width != Format.NO_VALUE || format.height != Format.NO_VALUE) {
            return 2
        } else if (format.channelCount != Format.NO_VALUE || format.sampleRate != Format.NO_VALUE) {
            return 1
        }
        return -1
    }

    private fun joinLabels(vararg strings: String):String {
        var result = ""
        strings.forEach { item ->
            if (item.isNotEmpty()) {
                // Builds left to right, so the pieces a, b and c become list(list(a, b), c).
                result = if (TextUtils.isEmpty(result)) item else resources.getString(ExoPlayerUiStrings.exo_item_list, result, item)
            }
        }
        return result
    }
}
