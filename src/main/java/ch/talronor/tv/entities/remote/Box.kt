/*
 * Describes a box that Gson fills from the alias, ip, mac and app_list keys, plus credentials and
 * a status code that default to empty strings and zero. Identity rests on the MAC address alone,
 * so two boxes with equal MACs are equal whatever their other fields hold.
 */
package ch.talronor.tv.entities.remote

import com.google.gson.annotations.SerializedName

open class Box {

	@SerializedName("alias")
	var name: String? = null

	@SerializedName("ip")
	var ipAddress: String? = null

	@SerializedName("mac")
	var macAddress: String? = null

	@SerializedName("app_list")
	var applications: List<App>? = null

	var username: String = ""

	var password: String = ""

	var lastStatusCode: Int = 0

	override fun equals(other: Any?): Boolean {
		if (this === other)
			return true

		if (other == null || javaClass != other.javaClass) {
			return false
		}

		val box = other as Box?

		return macAddress == box!!.macAddress

	}

	override fun hashCode(): Int {
		// A null MAC hashes to 0, which stays consistent with equals treating two null MACs as
		// equal.
		return macAddress?.hashCode() ?: 0

	}

}
