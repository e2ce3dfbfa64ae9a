/*
 * Show entry carrying only a category name, empty by default.
 */
package ch.talronor.tv.entities.remote

class ShowExploreCategory : Show() {
    var name: String = ""
}
