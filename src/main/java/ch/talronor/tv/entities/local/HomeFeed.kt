package ch.talronor.tv.entities.local

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import app.profile.ProfileRepository
import app.repository.RecChannelRepository
import com.talronor.player.R.drawable as DrawableIds
import com.talronor.player.R.string as RecordingStringIds

/**
 * A home feed has an id, a position and an argument.
 *
 */
class HomeFeed(var feedId: Int, var position: Int = 0,
               var arg: String? = null) {

    /**
     * Feed ids 100 to 115 map to drawables, and 101 and 114 share the live icon. Any other id has
     * no icon and returns null.
     */
    fun getIcon(context: Context): Drawable? {
        when (feedId) {
            100 -> return ContextCompat.getDrawable(context,
                    DrawableIds.ic_home_apps)
            101 -> return ContextCompat.getDrawable(context,
                    DrawableIds.ic_home_live)
            102 -> return ContextCompat.getDrawable(context,
                    DrawableIds.ic_home_channels)
            103 -> return ContextCompat.getDrawable(context,
                    DrawableIds.ic_home_recordings)
            104 -> return ContextCompat.getDrawable(context,
                    DrawableIds.ic_home_watchnext)
            105 -> return ContextCompat.getDrawable(context,
                    DrawableIds.ic_home_exploredetails)
            106 -> return ContextCompat.getDrawable(context,
                    DrawableIds.ic_home_sports)
            107 -> return ContextCompat.getDrawable(context,
                    DrawableIds.ic_home_radios)
            108 -> return ContextCompat.getDrawable(context,
                    DrawableIds.ic_home_vod)
            109 -> return ContextCompat.getDrawable(context,
                    DrawableIds.ic_home_promo)
            110 -> return ContextCompat.getDrawable(context,
                    DrawableIds.ic_home_peopleshows)
            111 -> return ContextCompat.getDrawable(context,
                    DrawableIds.ic_home_people)
            112 ->
                // arg identifies the channel
                return RecChannelRepository.getOrCreate().getChannelIcon(context, arg)
            113 -> return ContextCompat.getDrawable(context,
                    DrawableIds.ic_home_rec_expired)
            114 -> return ContextCompat.getDrawable(context,
                    DrawableIds.ic_home_live)
            115 -> return ContextCompat.getDrawable(context,
                    DrawableIds.ic_home_explorecategory)
            else -> // for feeds where no image is defined
                return null
        }
    }

    fun getTitle(context: Context): String {
        val title: String
        when (feedId) {
            100 -> title = context.getString(RecordingStringIds.home_menu_apps)
            101 -> title = context.getString(RecordingStringIds.home_menu_live_audience)
            102 -> title = context.getString(RecordingStringIds.home_menu_channels)
            103 -> title = context.getString(RecordingStringIds.home_menu_recordings)
            104 -> title = context.getString(RecordingStringIds.home_menu_watchnext)
            105 ->
                //if the category is not set yet, we title it differently
                title = if (arg == null || arg == "0" || ProfileRepository.getInstance(context).getProfile()?.showCategories
                    == null) context.getString(RecordingStringIds.home_menu_exploredetails) else String.format(context.getString(RecordingStringIds.home_menu_exploredetails_category),
                        ProfileRepository.getInstance(context).getProfile()?.showCategories?.get(arg!!))
            106 -> title = context.getString(RecordingStringIds.home_menu_sports)
            107 -> title = context.getString(RecordingStringIds.home_menu_radios)
            108 -> title = context.getString(RecordingStringIds.home_menu_vod)
            109 -> title = context.getString(RecordingStringIds.home_menu_promo)
            110 -> title = context.getString(RecordingStringIds.home_menu_peopleshows)
            111 -> title = context.getString(RecordingStringIds.home_menu_people)
            112 ->
                // arg identifies the channel
                title = RecChannelRepository.getOrCreate().getChannelTitle(context, arg)
            113 -> title = context.getString(RecordingStringIds.home_menu_rec_expired)
            114 -> title = context.getString(RecordingStringIds.home_menu_live_order)
            115 -> title = context.getString(RecordingStringIds.home_menu_explorecategory)
            else -> title = ""
        }
        return title
    }


    override fun hashCode(): Int {
        return feedId * 31 + if (arg == null) 0 else arg.hashCode()
    }

    override fun equals(obj: Any?): Boolean {
        return obj != null && (obj === this || HomeFeed::class.java == obj.javaClass && (obj as HomeFeed).feedId == feedId)
    }

    /**
     * Return the id of the menu used to display the show menu in the relevant overview,
     * or 0 if the feed has none.
     */
    fun getMenuForFeed(): Int {
        // Several feeds share a menu: 101, 102 and 114 use 203; 103 and 113 use 204; 110 and 111
        // use 209. Feeds 104, 108, 109 and 112 have none and return 0.
        when (feedId) {
            100 -> return 208
            101, 102, 114 -> return 203
            103, 113 -> return 204
            105 -> return 206
            106 -> return 210
            107 -> return 211
            110, 111 -> return 209
            115 -> return 205
            else -> return 0
        }
    }

    /**
     * Return the phone app menu used to display the show menu in the relevant overview,
     * or an empty string if the feed has none.
     */
    val mobileMenuForFeed: String
        get() = when (feedId) {
            101 -> "MOBILE_MENU_LIVE"
            102 -> "MOBILE_MENU_LIVE"
            114 -> "MOBILE_MENU_LIVE"
            103 -> "MOBILE_MENU_RECORDINGS"
            113 -> "MOBILE_MENU_RECORDINGS"
            106 -> "MOBILE_MENU_MYSPORTS"
            110 -> "MOBILE_MENU_PEOPLE_SHOW"
            105 -> "MOBILE_MENU_EXPLORE_DETAILS"
            else -> ""
        }

    /**
     * HomeFeed displaying a legend with the top-left feed title includes a view more/expanded button,
     * except for the feeds 104 and 109.
     *
     * @return true if it has an expanded view/button, false if it doesn't.
     */
    fun hasChildExpandedView(): Boolean {
        // Any id other than 104 and 109, including unrecognised ones, returns true.
        return (feedId != 109
                && feedId != 104)
    }

    /**
     * HomeFeed displaying a legend with the top-left feed title includes a settings button.
     *
     * @return true if it has a settings button, false if it doesn't.
     */
    fun hasChildSettings(): Boolean {
        // These are the two feeds whose content is chosen by arg: the channel for 112 and the
        // category for 105.
        return feedId == 112 || feedId == 105
    }


}
