/*
 * A VOD category that may hold ShowVod items and nested subcategories, forming a tree.
 */
package ch.talronor.tv.entities.remote

/**
 * Entity class for Remote Response.
 */
class VodCategory : Show() {
    var categoryId: String? = null
    var name = ""
    var logo: String? = null
    var type = ""
    var items: List<ShowVod>? = null
    var categories: List<VodCategory>? = null
    var allowLandscape: Boolean = false
}
