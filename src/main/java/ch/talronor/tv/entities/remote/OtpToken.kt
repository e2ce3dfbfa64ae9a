/*
 * Holds an optional token and profile, with a username that defaults to empty.
 */
package ch.talronor.tv.entities.remote

class OtpToken {

	var token: String? = null

	var username: String = ""

	var profile: Profile? = null

}
