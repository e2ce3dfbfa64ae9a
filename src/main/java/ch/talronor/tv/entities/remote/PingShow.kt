/*
 * Wraps a single show id string, kept private to the class.
 */
package ch.talronor.tv.entities.remote

class PingShow (private val showId:String)
