/*
 * Bundles an email address and a message as private immutable values.
 */
package ch.talronor.tv.entities.remote

class Contact(private val email: String, private val message: String)
