/*
 * Pairs a user code with an access grant flag that defaults to true.
 */
package ch.talronor.tv.entities.remote

class OtpTokenValidate(private var userCode: String?, private var grantAccess: Boolean = true)
