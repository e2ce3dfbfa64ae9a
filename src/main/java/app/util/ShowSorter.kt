/*
 * Turns show lists into category names ordered by a preferred id order, and does the reverse
 * lookup from a category name back to its numeric id. Both functions read the same categories map,
 * whose keys are numeric ids written as strings and whose values are display names.
 */
package app.util

import ch.talronor.tv.entities.remote.Show
import ch.talronor.tv.entities.remote.ShowEvent

object ShowSorter {
    val sorter = Sorter

    object Sorter {
        fun sortCategoryNames(
            showsList: Array<List<Show>>,
            categories: HashMap<String, String>?,
            categoriesOrder: List<Int>?
        ): List<String> {
            // Without the id-to-name map no names can be produced, so the order list is not
            // consulted.
            if (categories == null) return emptyList()

            val categoriesId = ArrayList<Int>()
            // Events are grouped by their genre id and other shows by their category id; ids are
            // de-duplicated within each list but not across lists.
            for (shows in showsList) {
                categoriesId.addAll(
                    shows.map { show ->
                        if (show is ShowEvent) show.eventGenreId else show.showCategoryId
                    }.distinct()
                )
            }

            // Maps each id to its position in the preferred order, e.g. order [5, 3] gives {5: 0,
            // 3: 1}.
            val categoriesOrderMap = categoriesOrder?.withIndex()?.associate { I -> I.value to I.index }
            // Categories missing from the order list are ranked after the known ones
            val unknownIndex = 100
            val orderedCategoriesId = if (categoriesOrderMap == null) {
                categoriesId
            } else {
                fun getRank(key: Int) = categoriesOrderMap[key] ?: unknownIndex
                // sortedBy is stable, so with the order above ids [3, 7, 5] get ranks 1, 100, 0
                // and become [5, 3, 7], with unknown ids keeping their original relative order.
                categoriesId.sortedBy { key -> getRank(key) }
            }

            // Ids with no entry in the categories map are dropped instead of yielding null names.
            return orderedCategoriesId.mapNotNull { I -> categories[I.toString()] }
        }

        fun getCategoryId(categoryName: String, categories: HashMap<String, String>?): Int {
            // Reverse lookup: takes the key of the first entry whose name equals the given name,
            // and returns 0 when the map is null or nothing matches.
            val categoryId = categories?.filterValues { value -> value.contentEquals(categoryName) }
                ?.entries?.map { entry -> entry.key }?.firstOrNull()
            return categoryId?.toInt() ?: 0
        }
    }
}
