/*
 * Show entry holding a nullable item count that starts at zero.
 */
package ch.talronor.tv.entities.remote

class ShowMore : Show() {
    var nbItems: Int? = 0
}
