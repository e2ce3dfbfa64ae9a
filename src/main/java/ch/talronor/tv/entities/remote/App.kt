/*
 * Gson-mapped application entry, reading its id from the appid key.
 */
package ch.talronor.tv.entities.remote

import com.google.gson.annotations.SerializedName

class App {

	@SerializedName("appid")
	var appId: String? = null

	var displayName: String? = null

	var iconUrl: String? = null

}
