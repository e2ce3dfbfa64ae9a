/*
 * Holds a username, a password, a device id and an alias, all private.
 */
package ch.talronor.tv.entities.remote

class User(private val username: String, private val password: String, private val deviceId: String, private val deviceAlias: String)
