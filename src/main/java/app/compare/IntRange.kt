/*
 * A closed integer range with step 1 whose membership, emptiness, equality, hash and text all come
 * from the f() and h() values of a_2. All empty ranges count as one value.
 */
package app.compare

import app.compare.a_2

class IntRange(start: Int, endInclusive: Int) : a_2(start, endInclusive, 1) {
    /**
     * Two empty ranges are equal whatever their bounds, so IntRange(5, 2) equals IntRange(1, 0).
     */
    override fun equals(other: Any?): Boolean =
        other is IntRange && (isEmpty() && other.isEmpty() || f() == other.f() && h() == other.h())

    override fun hashCode(): Int =
        if (isEmpty()) -1 else 31 * f() + h()

    operator fun contains(value: Int): Boolean = f() <= value && value <= h()

    override fun isEmpty(): Boolean = f() > h()

    override fun toString(): String = "${f()}..${h()}"
    val endInclusive: Int? get() = h()
    val start: Int? get() = f()

    companion object {
        val empty: IntRange
            get() = EMPTY

        // Since 1 > 0, isEmpty() is true for this shared instance.
        private val EMPTY = IntRange(1, 0)
    }
}
