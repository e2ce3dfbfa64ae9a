/*
 * Steps from first toward finalElement and stops after returning finalElement itself.
 */
package app.compare

import kotlin.collections.IntIterator

class IntRangeIterator(
    first: Int,
    private val finalElement: Int,
    private val step: Int
) : IntIterator() {
    private var hasNext: Boolean = if (step > 0) first <= finalElement else first >= finalElement
    /**
     * For an empty range, next starts at finalElement, so the first nextInt() throws
     * NoSuchElementException.
     */
    private var next: Int = if (hasNext) first else finalElement

    override fun hasNext(): Boolean {
        return hasNext
    }

    override fun nextInt(): Int {
        val value = next
        // finalElement must be first plus whole steps. For example, first 1, step 2 and final 5
        // yield 1, 3 and 5.
        if (value == finalElement) {
            if (!hasNext) throw NoSuchElementException()
            hasNext = false
        } else {
            next += step
        }
        return value
    }
}
