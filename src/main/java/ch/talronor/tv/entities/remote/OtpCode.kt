/*
 * Holds device and user codes plus an integer interval that defaults to zero.
 */
package ch.talronor.tv.entities.remote

class OtpCode {

	var deviceCode: String? = null

	var userCode: String? = null

	var interval: Int = 0

}
