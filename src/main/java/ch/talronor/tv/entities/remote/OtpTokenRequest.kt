/*
 * Token request body whose grant type defaults to the OAuth device_code grant URN.
 */
package ch.talronor.tv.entities.remote

class OtpTokenRequest(private val deviceId: String?, private val deviceAlias: String?, private val deviceCode: String?) {

	var grantType: String = "urn:ietf:params:oauth:grant-type:device_code"

}
