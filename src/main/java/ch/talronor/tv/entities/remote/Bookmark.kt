/*
 * Wraps a single integer bookmark as a private value with no public accessor.
 */
package ch.talronor.tv.entities.remote

class Bookmark(private val bookmark: Int)
