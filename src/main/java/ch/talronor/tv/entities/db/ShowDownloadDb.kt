/*
 * Holds the stored form of a downloaded show, flattening a ShowDownload and its nested Show into
 * one row keyed by the show id. fromShow copies from a ShowDownload into this row. toShow rebuilds
 * a ShowDownload with a new Show, replacing many null columns with defaults. equals and hashCode
 * compare the id alone.
 */
package ch.talronor.tv.entities.db

import ch.talronor.tv.entities.remote.Show
import ch.talronor.tv.entities.remote.ShowCredits
import ch.talronor.tv.entities.remote.ShowDownload

/**
 * id is the non-null key and is set only through the constructor. fromShow leaves it unchanged,
 * and toShow copies it into Show.showId.
 */
data class ShowDownloadDb(var id : String) {
    var lastBookmark : Int? = null
    /**
     * Image bytes are kept directly in the row, matching the BLOB columns created by migration 1
     * to 2.
     */
    var showImage : ByteArray? = null
    var channelImage : ByteArray? = null
    var channelEpg : String? = null
    var showTitle : String? = null
    var showDescription : String? = null
    var showStartTime : Long? = null
    var showEndTime : Long? = null
    var showAge : Int? = null
    var showCategoryId : Int? = null
    var showMetacategory : String? = null
    var showSerieId : String? = null
    var showContentDuration : Int? = null
    var showSubTitle : String? = null
    var showShortDescription : String? = null
    var showCountry : String? = null
    var showYear : String? = null
    var showSerieSeason : Int? = null
    var showSerieEpNum : Int? = null
    /**
     * fromShow fills these with new ArrayList instances, so later edits to the source credit lists
     * do not change this row.
     */
    var showActors : ArrayList<String>? = null
    var showDirectors : ArrayList<String>? = null
    var showSubcategoryId : Int? = null
    var showRatingNote : Int? = null

    /**
     * Reads the bookmark and images from showDownload and the remaining fields from its nested
     * show. The row id is not taken from the show.
     */
    fun fromShow(showDownload : ShowDownload) {
        lastBookmark = showDownload.lastBookmark
        showImage = showDownload.showImageByteArray
        channelImage = showDownload.channelImageByteArray
        channelEpg = showDownload.show.channelEpg
        showTitle = showDownload.show.showTitle
        showDescription = showDownload.show.showDescription
        showStartTime = showDownload.show.showStartTime
        showEndTime = showDownload.show.showEndTime
        showAge = showDownload.show.showAge
        showCategoryId = showDownload.show.showCategoryId
        showMetacategory = showDownload.show.metacategory
        showSerieId = showDownload.show.showSerieId
        showContentDuration = showDownload.show.showContentDuration
        showSubTitle = showDownload.show.showSubTitle
        showShortDescription = showDownload.show.showShortDescription
        showCountry = showDownload.show.showCountry
        showYear = showDownload.show.showYear
        showSerieSeason = showDownload.show.showSerieSeason
        showSerieEpNum = showDownload.show.showSerieEpNum
        // Credits are copied only when present. With null credits, showActors and showDirectors
        // keep their previous values rather than being cleared.
        val credits = showDownload.show.showCredits
        if (credits != null){
            val credithets = ArrayList<String>()
            credithets.addAll(credits.actor)
            showActors = credithets
            val cresits = ArrayList<String>()
            cresits.addAll(credits.director)
            showDirectors = cresits
        }
    }

    /**
     * Null columns get defaults. lastBookmark, age, category, season and episode become 0, start
     * and end times become 0L, and channelEpg and showTitle become empty strings. The other text
     * fields stay null. As a result, a row with lastBookmark null comes back the same as one saved
     * with 0.
     */
    fun toShow() : ShowDownload {
        val showDownload = ShowDownload()
        val show = Show()
        show.showId = id
        showDownload.lastBookmark = lastBookmark ?: 0
        showDownload.showImageByteArray = showImage
        showDownload.channelImageByteArray = channelImage
        show.channelEpg = channelEpg ?: ""
        show.showTitle = showTitle ?: ""
        show.showDescription = showDescription
        show.showStartTime = showStartTime ?: 0L
        show.showEndTime = showEndTime ?: 0L
        show.showAge = showAge ?: 0
        show.showCategoryId = showCategoryId ?: 0
        show.metacategory = showMetacategory
        show.showSerieId = showSerieId
        show.showContentDuration = showContentDuration
        show.showSubTitle = showSubTitle
        show.showShortDescription = showShortDescription
        show.showCountry = showCountry
        show.showYear = showYear
        show.showSerieSeason = showSerieSeason ?: 0
        show.showSerieEpNum = showSerieEpNum ?: 0
        // A ShowCredits object is always created. A show saved with null credits therefore comes
        // back with credits holding two empty lists instead of null.
        val credits = ShowCredits()
        credits.actor = showActors ?: ArrayList()
        credits.director = showDirectors ?: ArrayList()
        show.showCredits = credits
        showDownload.show = show
        return showDownload
    }

    /**
     * Two rows with the same id are equal even when their other columns differ, and hashCode below
     * follows the same rule.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true
        if (other !is ShowDownloadDb)
            return false

        return (id == other.id)
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

}
