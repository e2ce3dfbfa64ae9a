/*
 * A Show subtype that adds an optional image and link.
 */
package ch.talronor.tv.entities.remote

class PromoBanner : Show() {
    var image: String? = null
    var link: String? = null
}
