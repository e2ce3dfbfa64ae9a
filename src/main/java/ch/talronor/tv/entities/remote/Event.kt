/*
 * Pairs an event name with a payload. LiveData and ReplayData extend the empty EventData base, so
 * data must be cast to the subtype that matches the event.
 */
package ch.talronor.tv.entities.remote

class Event {

	var event: String = ""

	var data: EventData? = null

	open class EventData

	class LiveData : EventData() {

		var from: String? = null

		var to: String? = null

		var channel: String? = null

		var username: String? = null

	}

	class ReplayData : EventData() {

		var context: String? = null

		var epgId: String? = null

		var duration: Int? = null

		var username: String? = null

	}

}
