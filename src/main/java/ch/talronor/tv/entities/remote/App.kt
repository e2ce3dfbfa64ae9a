package ch.talronor.tv.entities.remote

import la.c_2

/**
 * Plain holder with every field nullable; nothing here validates them.
 */
class App {

	@c_2("appid")
	var appId: String? = null

	var displayName: String? = null

	var iconUrl: String? = null

}
