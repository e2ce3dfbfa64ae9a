/*
 * Login result holding a success flag, an optional token and a profile.
 */
package ch.talronor.tv.entities.remote

class Login {

	var success: Boolean = false

	var token: String? = null

	var profile: Profile? = null

}
