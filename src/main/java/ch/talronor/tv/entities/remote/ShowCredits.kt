/*
 * Holds credit names in five role lists and answers queries across all of them: case-insensitive
 * substring search, exact membership through the in operator, emptiness and a total count.
 */
package ch.talronor.tv.entities.remote

import java.io.Serializable

/**
 * Stores credits information.
 */
class ShowCredits : Serializable {

    var presenter = emptyList<String>()
    var author = emptyList<String>()
    var actor = emptyList<String>()
    var director = emptyList<String>()
    var composer = emptyList<String>()

    /**
     * A query matches any entry containing it regardless of case; checking stops at the first role
     * list with a hit.
     */
    fun any(query: String): Boolean =
        presenter.any { it.contains(query, ignoreCase = true) } ||
                author.any { it.contains(query, ignoreCase = true) } ||
                actor.any { it.contains(query, ignoreCase = true) } ||
                director.any { it.contains(query, ignoreCase = true) } ||
                composer.any { it.contains(query, ignoreCase = true) }

    /**
     * Exact, case-sensitive equality only, unlike any, and enables writing name in credits.
     */
    operator fun contains(name: String): Boolean =
        presenter.contains(name) || author.contains(name) ||
                actor.contains(name) || director.contains(name) || composer.contains(name)

    fun isEmpty(): Boolean =
        presenter.isEmpty() && author.isEmpty() && actor.isEmpty() && director.isEmpty() && composer.isEmpty()

    /**
     * Counts per list, so a name listed as both actor and director counts twice.
     */
    fun size(): Int =
        presenter.size + author.size + actor.size + director.size + composer.size
}
