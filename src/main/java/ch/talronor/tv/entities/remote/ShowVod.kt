/*
 * Extends Show with video-on-demand data: trailer, categories, duration, rating, playback url and
 * purchasable products. Its methods read licences, bookmarks and viewed entries from a VodExtras
 * instance, and each one that needs extras handles a null value itself. mapToShow turns the
 * duration into showEndTime. merge copies catalogue fields from another instance and then
 * delegates to the base merge.
 */
package ch.talronor.tv.entities.remote

import android.content.Context
import android.graphics.Color

import androidx.core.content.ContextCompat

import com.talronor.player.R.color as ColorIds
import com.talronor.player.R.string as RecordingStringIds

import java.io.Serializable

class ShowVod : Show() {
    var showTrailerUrl : String? = null
    var showIsSerie: Boolean = false
    var showSubcategory: String = ""
    var showCategory: String = ""
    var showDuration: Int = 0
    var showRating: Float = 0f
    var showEpisodeNum: Int? = null
    var seasonNumber: String? = null
    var showProducts : List<Product> = listOf()
    var url: String = ""
        set(value) { field = value.replace("http://", "https://") }
    var drm : String = ""

    class Product : Serializable {
        var productDuration: String? = null
        var productId : String = ""
        var productDefinition : String = ""
        var productType : String = ""
        /**
         * The -1 default is kept unless a value is assigned, and it takes part in getMinPrice like
         * any other price.
         */
        var productPrice : Float = -1f
        var productAudio : List<String> = listOf()
        var productSubtitle : List<String> = listOf()
        var productSubtitleFile: String? = null
            set(value) { field = value?.replace("http://","https://") }

        /**
         * Copies every field except productDuration and productSubtitleFile, which keep their
         * current values.
         */
        fun merge(product: Product) {
            productId = product.productId
            productDefinition = product.productDefinition
            productType = product.productType
            productPrice = product.productPrice
            productAudio = product.productAudio
            productSubtitle = product.productSubtitle
        }
    }

    /**
     * Returns a label and a colour, or null when extras is null. The branch is chosen in this
     * order: licence key with null value (bought), licence with a duration, free (lowest price 0),
     * otherwise the minimum price in white.
     */
    fun getLicenceString(context: Context, productId: String?, extras: VodExtras?): Pair<String, Int>? {
        if (extras == null) return null

        // containsKey is needed to tell a key mapped to null, meaning bought outright, apart from
        // a missing key.
        val isLicenced = extras.licences.containsKey(productId)
        val licence = extras.licences[productId]
        var color = Color.GREEN
        val lowestPrice = getMinPrice()

        var licenceString: String = if (isLicenced && licence == null) {
            context.getString(RecordingStringIds.atv_vod_bought)
        } else if (isLicenced) {
            color = (ContextCompat.getColor(context, ColorIds.vod_licensed))
            // licence is a number followed by a unit letter
            val value = licence?.substring(0, licence.length - 1)?.toIntOrNull() ?: 0
            // Any other last letter yields an empty unit string.
            val valueString = when(licence?.getOrNull(licence.length - 1)) {
                'J' -> {
                    context.getString(if (value > 1) RecordingStringIds.licence_unit_j_plural else RecordingStringIds.licence_unit_j)
                }
                'H' -> {
                    context.getString(if (value > 1) RecordingStringIds.licence_unit_h_plural else RecordingStringIds.licence_unit_h)
                }
                'M' -> {
                    context.getString(if (value > 1) RecordingStringIds.licence_unit_m_plural else RecordingStringIds.licence_unit_m)
                }
                else -> {
                    ""
                }
            }

            context.getString(RecordingStringIds.atv_vod_licence_duration, value, valueString)
        } else if (lowestPrice == 0f)
            context.getString(RecordingStringIds.atv_vod_free)
        else {
            color = Color.WHITE
            // Replaces a locale decimal comma with a dot.
            context.getString(RecordingStringIds.atv_vod_min_price, lowestPrice).replace(",",".")
        }
        return Pair(licenceString, color)
    }

    fun getOwnedProduct(extras: VodExtras?): String? {
        if (extras == null)
            return null

        // Returns the first licence key, in the map's key order, that equals the id of any of this
        // show's products.
        var ownedProduct = extras.licences.keys.find { productId ->
            showProducts.find { product -> product.productId == productId } != null
        }
        return ownedProduct
    }

    fun getProgress(extras : VodExtras?, id : String?): Int? {
        val progress = extras?.bookmarks?.get(id)
        return if (progress != null) {
            // The bookmark is compared with showDuration*60, which assumes it is in seconds
            // against a duration in minutes. Example: progress 1800 with duration 60 gives
            // 180000/3600 = 50, truncated by integer division. Progress under 20 or a zero
            // duration yields 0, which also avoids dividing by zero.
            if (progress < 20 || showDuration == 0) 0 else ((progress * 100)/(60 * showDuration))
        } else null
    }

    fun isViewed(extras : VodExtras?): Boolean {
        // Builds titId, or titId_ep when an episode is present, and compares it with showId. Null
        // extras gives false.
        val isViewedWithId = extras?.viewed?.find { item -> "${item.titId}${if (item.ep == null) "" else "_${item.ep}"}" == this.showId } != null
        // Also counts as viewed when any entry's vtiId, as a string, equals one of this show's
        // product ids.
        val isViewedWithProduct = extras?.viewed?.find { item -> showProducts.find { product -> product.productId == item.vtiId.toString() } != null } != null

        return isViewedWithId || isViewedWithProduct
    }

    fun mapToShow() {
        // Stores the duration as milliseconds, not an absolute time: 90 minutes becomes 5,400,000.
        showEndTime = showDuration.toLong() * 60000
        showCategory = showSubcategory
    }

    /**
     * Copies only these fields. showEpisodeNum, seasonNumber, url and drm keep their current
     * values before the base class merges its own fields.
     */
    fun merge(show: ShowVod) {
        showDuration = show.showDuration
        showTrailerUrl = show.showTrailerUrl
        showCategory = show.showCategory
        showSubcategory = show.showSubcategory
        showProducts = show.showProducts
        showIsSerie = show.showIsSerie
        showRating = show.showRating

        super.merge(show)
    }

    fun getMinPrice (): Float? {
        // Returns null when there are no products.
        return showProducts.minOfOrNull { product -> product.productPrice }
    }
}
