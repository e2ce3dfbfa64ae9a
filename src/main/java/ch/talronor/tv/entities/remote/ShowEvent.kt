/*
 * Event entry whose id and title come from private fields instead of the base show, plus genre,
 * league, team and language data; playability is checked against the channel repository.
 */
package ch.talronor.tv.entities.remote

import android.content.Context
import app.channel.ChannelRepository

class ShowEvent : Show() {

    private var eventId: String? = null
    var eventGenreId = 0
    var eventLeague: String? = null
    var eventGenreLogo: String? = null
    var eventLeagueLogo: String? = null
    var eventTeamHostLogo: String? = null
    var eventTeamVsLogo: String? = null
    var eventLanguage: String? = null
    var eventBackground: String? = null

    private var eventTitle: String = ""

    /**
     * Throws NullPointerException if eventId was never set.
     */
    override val id: String get() = eventId!!

    override val title: String get() = eventTitle

    /**
     * Suspends; true only when a channel with id channelEpg exists.
     */
    suspend fun canBePlayed(context: Context) = ChannelRepository.getInstance(context).getChannelById(channelEpg) != null
}
