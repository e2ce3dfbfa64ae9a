/*
 * Holds the account profile that Gson decodes: boxes, permissions, provider, category maps and URL
 * templates. The private templates are read through get*Url helpers. Each helper swaps a
 * placeholder such as {channel} or {pps_id} for the caller's value, and returns null when no
 * template was sent. The has*Permission checks search the permissions array through
 * permissionsList and fall back to false when it is null.
 */
package ch.talronor.tv.entities.remote

import com.google.gson.annotations.SerializedName

class Profile {
    /**
     * Filled from the JSON key stb; hasBoxes reports whether any entry arrived.
     */
    @SerializedName("stb")
    val boxes: MutableList<Box> = mutableListOf()
    var agama = false
    var alias: String? = null
    var banners: MutableList<PromoBanner>? = null
    var castAllowed = false
    @SerializedName("category_image")
    private var categoryImageUrl: String? = null
    /**
     * The channel_logo_bow key feeds getDarkChannelImageUrl and channel_logo_wob feeds
     * getLightChannelImageUrl.
     */
    @SerializedName("channel_logo_bow")
    private var channelImageDarkUrl: String? = null
    @SerializedName("channel_logo_wob")
    private var channelImageLightUrl: String? = null
    var countryLocked = false
    var enableWebsocket = false
    var mysportsCategories: HashMap<String, String>? = null
    /**
     * Holds Ints while the category map is keyed by Strings, so map lookups need each entry
     * converted.
     */
    var mysportsCategoriesOrder: MutableList<Int>? = null
    @SerializedName("people_image_big")
    private var peopleBigImageUrl: String? = null
    @SerializedName("people_image")
    private var peopleImageUrl: String? = null
    var permissions: Array<String>? = null
    /**
     * Builds a fresh list on each access and stays null when permissions is null, which every
     * has*Permission helper turns into false.
     */
    val permissionsList: List<String>?
        get() = permissions?.toList()
    var provider: Provider? = null
    /**
     * Starts at 999 until decoded JSON supplies a value.
     */
    var parentalcontrolLevel = 999
    @SerializedName("serie_image_large")
    private var serieLargeImageUrl: String? = null
    @SerializedName("serie_image_medium")
    private var serieMediumImageUrl: String? = null
    @SerializedName("serie_image_small")
    private var serieSmallImageUrl: String? = null
    /**
     * Without SerializedName, Gson's default naming matches this and the other unannotated fields
     * to JSON keys spelled exactly like the field.
     */
    private var settingsHelpImageUrl: String? = null
    var showCategories: HashMap<String, String>? = null
    var showCategoriesOrder: MutableList<Int>? = null
    @SerializedName("show_image_large")
    private var showLargeImageUrl: String? = null
    @SerializedName("show_live_image")
    private var showLiveImageUrl: String? = null
    @SerializedName("show_image_medium")
    private var showMediumImageUrl: String? = null
    @SerializedName("show_image_small")
    private var showSmallImageUrl: String? = null
    var subscriberTv: Int = 0
    var subscriptionId: String? = null
    private var teletextPageUrl: String? = null
    private var teletextPagesUrl: String? = null
    private var vodBackgroundImageUrl: String? = null
    private var vodLandscapeImageUrl: String? = null
    private var vodLargeImageUrl: String? = null
    private var vodMediumImageUrl: String? = null
    private var vodSerieBackgroundImageUrl: String? = null
    private var vodSmallImageUrl: String? = null

    // helpers
    fun getCategoryImageUrl(categoryId: String): String? {
        // Replaces every {category_id} occurrence and returns null instead of a URL when the
        // profile has no template.
        return categoryImageUrl?.replace("{category_id}", categoryId)
    }

    fun getDarkChannelImageUrl(channelEpg: String): String? {
        return channelImageDarkUrl?.replace("{channel}", channelEpg)
    }

    fun getLightChannelImageUrl(channelEpg: String): String? {
        return channelImageLightUrl?.replace("{channel}", channelEpg)
    }

    fun getPeopleBigImageUrl(peopleName: String): String? {
        // Spaces are removed from the name first, so "first last" fills {name} as "firstlast".
        return peopleBigImageUrl?.replace("{name}", peopleName.replace(" ", ""))
    }

    fun getPeopleImageUrl(peopleName: String): String? {
        return peopleImageUrl?.replace("{name}", peopleName.replace(" ", ""))
    }

    fun getSerieImageUrl(serieId: String): String? {
        // Reads the small serie template; the large and medium ones have their own helpers.
        return serieSmallImageUrl?.replace("{serie_id}", serieId)
    }

    fun getSerieLargeImageUrl(serieId: String): String? {
        return serieLargeImageUrl?.replace("{serie_id}", serieId)
    }

    fun getSerieMediumImageUrl(serieId: String): String? {
        return serieMediumImageUrl?.replace("{serie_id}", serieId)
    }

    fun getSettingsHelpImageUrl(lang: String): String? {
        return settingsHelpImageUrl?.replace("{lang}", lang)
    }

    fun getShowImageUrl(id: String): String? {
        // Reads the small show template; ids fill {pps_id}, unlike the {show_id} used by the vod
        // helpers.
        return showSmallImageUrl?.replace("{pps_id}", id)
    }

    fun getShowLargeImageUrl(id: String): String? {
        return showLargeImageUrl?.replace("{pps_id}", id)
    }

    fun getShowLiveImageUrl(channelEpg: String): String? {
        return showLiveImageUrl?.replace("{channel}", channelEpg)
    }

    fun getShowMediumImageUrl(id: String): String? {
        return showMediumImageUrl?.replace("{pps_id}", id)
    }

    /**
     * Null as soon as the template is absent. Otherwise fills three placeholders and zero-pads the
     * subpage to two digits, so page 100 subpage 3 gives 100 and 03, while subpage 12 stays 12.
     */
    fun getTeletextPageUrl(channelName: String, page: Int, subpage: Int): String? {
        return teletextPageUrl
            ?.replace("{channel}", channelName)
            ?.replace("{page}", page.toString())
            ?.replace("{subpage}", subpage.toString().padStart(2, '0'))
    }

    fun getTeletextPagesUrl(channelName: String): String? {
        return teletextPagesUrl?.replace("{channel}", channelName)
    }

    fun getVodBackgroundImageUrl(showId: String): String? {
        return vodBackgroundImageUrl?.replace("{show_id}", showId)
    }

    fun getVodLandscapeImageUrl(showId: String): String? {
        return vodLandscapeImageUrl?.replace("{show_id}", showId)
    }

    fun getVodLargeImageUrl(showId: String): String? {
        return vodLargeImageUrl?.replace("{show_id}", showId)
    }

    /**
     * The argument fills {season_id}, not the {show_id} placeholder the other vod helpers use.
     */
    fun getVodSerieBackgroundImageUrl(season_id: String): String? {
        return vodSerieBackgroundImageUrl?.replace("{season_id}", season_id)
    }

    fun getVodSmallImageUrl(showId: String): String? {
        return vodSmallImageUrl?.replace("{show_id}", showId)
    }

    /**
     * Whole-string, case-sensitive match on "archives"; the other permission helpers follow the
     * same pattern with their own strings.
     */
    fun hasArchivePermission(): Boolean {
        return permissionsList?.contains("archives") ?: false
    }

    fun hasBoxes(): Boolean {
        return boxes.isNotEmpty()
    }

    /**
     * Granted by the "suggestions" entry, not by a string matching the method name.
     */
    fun hasExplorePermission(): Boolean {
        return permissionsList?.contains("suggestions") ?: false
    }

    fun hasLineupPermission(): Boolean {
        return permissionsList?.contains("lineup") ?: false
    }

    fun hasMysportsPermission(): Boolean {
        return permissionsList?.contains("mysports") ?: false
    }

    /**
     * Needs its own "channel_package_purchase_authorized" entry; since contains compares whole
     * strings, this and hasPackagePurchasePermission never imply each other.
     */
    fun hasPackagePurchaseAuthorizedPermission(): Boolean {
        return permissionsList?.contains("channel_package_purchase_authorized") ?: false
    }

    fun hasPackagePurchasePermission(): Boolean {
        return permissionsList?.contains("channel_package_purchase") ?: false
    }

    fun hasRadioPermission(): Boolean {
        return permissionsList?.contains("radio") ?: false
    }

    fun hasRecordingsPermission(): Boolean {
        return permissionsList?.contains("recordings") ?: false
    }

    fun hasVodPermission(): Boolean {
        return permissionsList?.contains("vod") ?: false
    }
}
