/*
 * Sorts VOD products so that those offering the given language in audio or subtitles come first.
 */
package app.repository

import ch.talronor.tv.entities.remote.ShowVod

class ProductLanguageComparator(private val language: String) : Comparator<ShowVod.Product> {
    override fun compare(a: ShowVod.Product, b: ShowVod.Product): Int {
        val matchA = a.productAudio.contains(language) || a.productSubtitle.contains(language)
        val matchB = b.productAudio.contains(language) || b.productSubtitle.contains(language)
        // The arguments are swapped because false sorts before true, so a matching product (true)
        // sorts ahead of a non-matching one.
        return compareValues(matchB, matchA)
    }
}
