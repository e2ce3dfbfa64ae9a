package ch.talronor.tv.entities.remote

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.profile.ProfileRepository
import c1.j_2
import com.talronor.player.R.string as RecordingStringIds
import java.net.URISyntaxException

class ShowWatchNext() : Show() {

    var programId: Long = 0
    var watchNextType: Int = 0
    var type: Int = 0
    var bookmarkTime: Int = 0
    var lastUpdateTime: Long = 0

    var image: String? = null
        set(value) {
            field = value?.replace("http://", "https://")
        }
    var intentUrl: String? = null
    var intent: Intent? = null
    var aspectRatio: Int = 0
    var packageName: String? = null

    @SuppressLint("RestrictedApi")
    constructor(watchNextProgram: j_2) : this() {
        showId = watchNextProgram.m() ?: ""
        programId = watchNextProgram.c()

        showTitle = watchNextProgram.k() ?: ""
        showSubTitle = watchNextProgram.b()
        showDateTimeFormatted = watchNextProgram.b() ?: ""
        showDescription = watchNextProgram.f() ?: watchNextProgram.a()

        when {
            watchNextProgram.h() != null -> image = watchNextProgram.h().toString()
            watchNextProgram.j() != null -> image = watchNextProgram.j().toString()
        }

        if (watchNextProgram.u() != 0L)
            showStartTime = watchNextProgram.u()
        // Must run after the start time step, since the end is start plus this value: start 1000
        // and 600000 give 601000.
        if (watchNextProgram.n() != 0)
            showEndTime = showStartTime + watchNextProgram.n()

        channelEpg = watchNextProgram.q() ?: ""
        showCategoryId = watchNextProgram.e()?.toInt() ?: 0
        watchNextType = watchNextProgram.z()
        type = watchNextProgram.w()
        // Stored in whole seconds; the division truncates, so 1500 becomes 1, and
        // toWatchNextProgram writes back 1000.
        bookmarkTime = watchNextProgram.r() / 1000
        lastUpdateTime = watchNextProgram.y()
        intentUrl = watchNextProgram.p().toString()

        // -1 marks an undefined aspect ratio
        if (watchNextProgram.s() != -1)
            aspectRatio = watchNextProgram.s()
        else if (watchNextProgram.v() != -1)
            // Reached only when s() is -1; if this is also -1, aspectRatio keeps 0.
            aspectRatio = watchNextProgram.v()

        packageName = watchNextProgram.g()

        // WATCH NEXT Show other property
        if (watchNextProgram.d() != null) {
            showAge = watchNextProgram.d()!!.toInt()
        }
    }

    override fun compareTo(other: Show): Int {
        // Operands are reversed so the newest lastUpdateTime sorts first; other must be a
        // ShowWatchNext or the cast throws.
        return (other as ShowWatchNext).lastUpdateTime.compareTo(lastUpdateTime)
    }

    @Throws(URISyntaxException::class)
    fun toWatchNextProgram(context: Context): j_2 {
        val intent = Intent.parseUri(intentUrl, 0)
        intent.putExtra("EXTRA_BOOKMARK", bookmarkTime)

        // Duration is rebuilt as showEndTime minus showStartTime, truncated to Int.
        val internal = j_2.a_2()
                .b0(type)
                .D(id)
                .e0(watchNextType) // WATCH_NEXT
                .x(title)
                .g(showDateTimeFormatted)
                .N(bookmarkTime * 1000)
                .d0(lastUpdateTime)
                .E((showEndTime - showStartTime).toInt())
                .d(showDescription)
                .H(intent)
                .S(aspectRatio)
                .L(channelEpg)
                .j(showAge)
                .k(showCategoryId)
                .W(showStartTime)

        // The local copy allows a smart cast on the mutable property; without an image the profile
        // URL for id is used, or none.
        val image = this.image
        if (image != null) {
            internal.p(Uri.parse(image))
        } else {
            ProfileRepository.getInstance(context).profile?.getShowImageUrl(id)?.let {
                internal.p(Uri.parse(it))
            }
        }
        return internal
                .c0()
    }

    fun updateWatchNextField(context: Context, packageName: String) {
        this.packageName = packageName
        // 1 for a series, 0 for a movie
        type = when (showSerieId != null) {
            true -> 1
            else -> 0
        }
        watchNextType = 0
        intentUrl = context.getString(RecordingStringIds.showIntentUri, showId)
        aspectRatio = 0
    }

    override fun getBookmarkInSeconds(map: HashMap<String, Int>) = bookmarkTime

}
