/*
 * Live show with optional channel playtime; audience overridden, starting at zero.
 */
package ch.talronor.tv.entities.remote

class ShowLive : Show() {

    var channelPlaytime: Int? = null

    override var showAudience: Float = 0f
}
