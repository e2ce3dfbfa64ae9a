/*
 * Groups the events and optional ranking of one stage inside a phase; merge overwrites an instance
 * in place, and the factory builds a new one.
 */
package ch.talronor.tv.entities.remote.sport

import java.io.Serializable

class InnerPhase : Serializable {
    var name: String = ""
    var key: String = ""
    var events: List<Event>? = null
    var ranking: Ranking? = null
    var isActual: Boolean = false


    /**
     * Copies every field from other and takes its lists by reference without combining them, so a
     * null events or ranking in other clears this one's.
     */
    fun merge(other: InnerPhase) {
        name = other.name
        key = other.key
        events = other.events
        ranking = other.ranking
        isActual = other.isActual
    }

    companion object {
        /**
         * Leaves key empty, so callers must set it afterwards if they need it.
         */
        fun createInnerPhase(name: String, events: List<Event>, isActual: Boolean, ranking: Ranking?): InnerPhase {
            val phase = InnerPhase()
            phase.name = name
            phase.events = events
            phase.isActual = isActual
            phase.ranking = ranking
            return phase
        }
    }
}
