/*
 * Person with a name and role; picture URL comes from the profile, or null.
 */
package ch.talronor.tv.entities.remote

import android.content.Context
import app.profile.ProfileRepository

class ShowPeople(var name: String) : Show() {
    var function: String? = null

    fun getPictureUrl(context: Context): String? = ProfileRepository.getInstance(context).getProfile()?.getPeopleImageUrl(name)
}
