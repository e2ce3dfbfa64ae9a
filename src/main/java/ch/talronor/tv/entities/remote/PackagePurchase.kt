/*
 * Holds one channel package's purchase details and channels, ordered by package code.
 */
package ch.talronor.tv.entities.remote

class PackagePurchase : Comparable<PackagePurchase> {
    var logo: String? = null
    var code: String = ""
    var purchasable = false
    var subscribed = false
    var infos: String = ""
    var title: String = ""
    var terms: String = ""
    var description: String = ""
    var channels: MutableList<PackageChannel> = mutableListOf()

    /**
     * Lexicographic and case-sensitive, so code "B10" sorts before "B9".
     */
    override fun compareTo(other: PackagePurchase): Int {
        return this.code.compareTo(other.code)
    }


}
