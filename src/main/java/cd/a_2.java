/*
 * Builds one three-way comparison across several fields by chaining calls on one a_2 instance, and
 * u reads the outcome. Each call compares its pair only while the stored result is still 0. Scalar
 * pairs go through the wrapper classes' compare methods. h handles objects and passes arrays to t,
 * which picks the typed array method from left's runtime type. Each array method then walks the
 * elements through the matching scalar method. Nothing ever resets the stored result, so once a
 * chain sets it, later chains on the same instance return that same value.
 */
package cd;

import java.util.Comparator;

/**
 * Chained comparison: the first non-zero result is kept and later calls leave it unchanged.
 * Nulls sort first; arrays of different length are ordered by length.
 */
public class a_2 {
    /**
     * Holds the first non-zero comparison seen, or 0 while every pair so far was equal. Only its
     * sign gives the order: Byte.compare(3, 1) leaves 2 here, not 1.
     */
    private int a = 0;

    /**
     * Reached only from h, with both sides non-null and left known to be an array. It casts right
     * to left's array type, so an int[] left against a long[] right throws ClassCastException. Any
     * left that is not a primitive array is treated as Object[], so the comparator is used only
     * for object arrays, on their elements.
     */
    private void t(Object left, Object right, Comparator<?> comparator) {
        if (left instanceof long[]) {
            this.p((long[])left, (long[])right);
            return;
        }
        if (left instanceof int[]) {
            this.o((int[])left, (int[])right);
            return;
        }
        if (left instanceof short[]) {
            this.r((short[])left, (short[])right);
            return;
        }
        if (left instanceof char[]) {
            this.l((char[])left, (char[])right);
            return;
        }
        if (left instanceof byte[]) {
            this.k((byte[])left, (byte[])right);
            return;
        }
        if (left instanceof double[]) {
            this.m((double[])left, (double[])right);
            return;
        }
        if (left instanceof float[]) {
            this.n((float[])left, (float[])right);
            return;
        }
        if (left instanceof boolean[]) {
            this.s((boolean[])left, (boolean[])right);
            return;
        }
        this.q((Object[])left, (Object[])right, comparator);
    }

    /**
     * Byte.compare returns left minus right, so a(3, 1) stores 2.
     */
    public a_2 a(byte left, byte right) {
        if (this.a != 0) {
            return this;
        }
        this.a = Byte.compare(left, right);
        return this;
    }

    public a_2 b(char left, char right) {
        if (this.a != 0) {
            return this;
        }
        this.a = Character.compare(left, right);
        return this;
    }

    /**
     * Double.compare puts NaN above every other value and -0.0 below 0.0, unlike the < operator:
     * c(0.0, -0.0) stores 1, and c(NaN, NaN) leaves 0.
     */
    public a_2 c(double left, double right) {
        if (this.a != 0) {
            return this;
        }
        this.a = Double.compare(left, right);
        return this;
    }

    public a_2 d(float left, float right) {
        if (this.a != 0) {
            return this;
        }
        this.a = Float.compare(left, right);
        return this;
    }

    public a_2 e(int left, int right) {
        if (this.a != 0) {
            return this;
        }
        this.a = Integer.compare(left, right);
        return this;
    }

    public a_2 f(long left, long right) {
        if (this.a != 0) {
            return this;
        }
        this.a = Long.compare(left, right);
        return this;
    }

    public a_2 i(short left, short right) {
        if (this.a != 0) {
            return this;
        }
        this.a = Short.compare(left, right);
        return this;
    }

    /**
     * The same reference, including two nulls, counts as equal and leaves the result at 0. A null
     * on one side sorts first: h(null, x, cmp) stores -1. Arrays are compared by content. Other
     * objects use the comparator when one is given, otherwise left's compareTo.
     */
    public a_2 h(Object left, Object right, Comparator<?> comparator) {
        if (this.a != 0) {
            return this;
        }
        if (left == right) {
            return this;
        }
        if (left == null) {
            this.a = -1;
            return this;
        }
        if (right == null) {
            this.a = 1;
            return this;
        }
        // Only left's class is checked; t casts right to the same array type.
        if (left.getClass().isArray()) {
            this.t(left, right, comparator);
            return this;
        }
        // Without a comparator, left must implement Comparable, or this cast throws
        // ClassCastException.
        if (comparator == null) {
            this.a = ((Comparable)left).compareTo(right);
            return this;
        }
        this.a = ((Comparator)comparator).compare(left, right);
        return this;
    }

    /**
     * false sorts before true: j(true, false) stores 1, and j(false, true) stores -1.
     */
    public a_2 j(boolean left, boolean right) {
        if (this.a != 0) {
            return this;
        }
        if (left == right) {
            return this;
        }
        if (left) {
            this.a = 1;
        } else {
            this.a = -1;
        }
        return this;
    }

    /**
     * Order rules: the same reference is equal and null sorts first. A shorter array sorts first
     * whatever its contents, then elements are compared one by one. {9} against {1, 2} stores -1
     * from the length check alone. {1, 5} against {1, 3} reaches index 1 and stores
     * Byte.compare(5, 3) = 2.
     */
    public a_2 k(byte[] left, byte[] right) {
        if (this.a != 0) {
            return this;
        }
        if (left == right) {
            return this;
        }
        if (left == null) {
            this.a = -1;
            return this;
        }
        if (right == null) {
            this.a = 1;
            return this;
        }
        if (left.length != right.length) {
            // The lengths differ here, so >= works as >: lengths 3 and 2 store 1.
            this.a = left.length >= right.length ? 1 : -1;
            return this;
        }
        int i = 0;
        while (i < left.length) {
            // Stops at the first element pair that sets the result, so later elements are not
            // read.
            if (this.a != 0) break;
            this.a(left[i], right[i]);
            ++i;
        }
        return this;
    }

    /**
     * Same order as k; elements are compared by char value through b.
     */
    public a_2 l(char[] left, char[] right) {
        if (this.a != 0) {
            return this;
        }
        if (left == right) {
            return this;
        }
        if (left == null) {
            this.a = -1;
            return this;
        }
        if (right == null) {
            this.a = 1;
            return this;
        }
        if (left.length != right.length) {
            this.a = left.length >= right.length ? 1 : -1;
            return this;
        }
        int i = 0;
        while (i < left.length) {
            if (this.a != 0) break;
            this.b(left[i], right[i]);
            ++i;
        }
        return this;
    }

    /**
     * Same order as k; elements go through c, so NaN and -0.0 follow Double.compare.
     */
    public a_2 m(double[] left, double[] right) {
        if (this.a != 0) {
            return this;
        }
        if (left == right) {
            return this;
        }
        if (left == null) {
            this.a = -1;
            return this;
        }
        if (right == null) {
            this.a = 1;
            return this;
        }
        if (left.length != right.length) {
            this.a = left.length >= right.length ? 1 : -1;
            return this;
        }
        int i = 0;
        while (i < left.length) {
            if (this.a != 0) break;
            this.c(left[i], right[i]);
            ++i;
        }
        return this;
    }

    /**
     * Same order as k; elements go through d and so follow Float.compare.
     */
    public a_2 n(float[] left, float[] right) {
        if (this.a != 0) {
            return this;
        }
        if (left == right) {
            return this;
        }
        if (left == null) {
            this.a = -1;
            return this;
        }
        if (right == null) {
            this.a = 1;
            return this;
        }
        if (left.length != right.length) {
            this.a = left.length >= right.length ? 1 : -1;
            return this;
        }
        int i = 0;
        while (i < left.length) {
            if (this.a != 0) break;
            this.d(left[i], right[i]);
            ++i;
        }
        return this;
    }

    /**
     * Same order as k, with elements compared through e.
     */
    public a_2 o(int[] left, int[] right) {
        if (this.a != 0) {
            return this;
        }
        if (left == right) {
            return this;
        }
        if (left == null) {
            this.a = -1;
            return this;
        }
        if (right == null) {
            this.a = 1;
            return this;
        }
        if (left.length != right.length) {
            this.a = left.length >= right.length ? 1 : -1;
            return this;
        }
        int i = 0;
        while (i < left.length) {
            if (this.a != 0) break;
            this.e(left[i], right[i]);
            ++i;
        }
        return this;
    }

    /**
     * Same order as k, with elements compared through f.
     */
    public a_2 p(long[] left, long[] right) {
        if (this.a != 0) {
            return this;
        }
        if (left == right) {
            return this;
        }
        if (left == null) {
            this.a = -1;
            return this;
        }
        if (right == null) {
            this.a = 1;
            return this;
        }
        if (left.length != right.length) {
            this.a = left.length >= right.length ? 1 : -1;
            return this;
        }
        int i = 0;
        while (i < left.length) {
            if (this.a != 0) break;
            this.f(left[i], right[i]);
            ++i;
        }
        return this;
    }

    /**
     * Elements go through h with the same comparator, so null elements sort first and nested
     * arrays are compared element by element again.
     */
    public a_2 q(Object[] left, Object[] right, Comparator<?> comparator) {
        if (this.a != 0) {
            return this;
        }
        if (left == right) {
            return this;
        }
        if (left == null) {
            this.a = -1;
            return this;
        }
        if (right == null) {
            this.a = 1;
            return this;
        }
        if (left.length != right.length) {
            this.a = left.length >= right.length ? 1 : -1;
            return this;
        }
        int i = 0;
        while (i < left.length) {
            if (this.a != 0) break;
            this.h(left[i], right[i], comparator);
            ++i;
        }
        return this;
    }

    /**
     * Same order as k, with elements compared through i.
     */
    public a_2 r(short[] left, short[] right) {
        if (this.a != 0) {
            return this;
        }
        if (left == right) {
            return this;
        }
        if (left == null) {
            this.a = -1;
            return this;
        }
        if (right == null) {
            this.a = 1;
            return this;
        }
        if (left.length != right.length) {
            this.a = left.length >= right.length ? 1 : -1;
            return this;
        }
        int i = 0;
        while (i < left.length) {
            if (this.a != 0) break;
            this.i(left[i], right[i]);
            ++i;
        }
        return this;
    }

    /**
     * Same order as k; elements go through j, so false sorts before true at the first differing
     * index.
     */
    public a_2 s(boolean[] left, boolean[] right) {
        if (this.a != 0) {
            return this;
        }
        if (left == right) {
            return this;
        }
        if (left == null) {
            this.a = -1;
            return this;
        }
        if (right == null) {
            this.a = 1;
            return this;
        }
        if (left.length != right.length) {
            this.a = left.length >= right.length ? 1 : -1;
            return this;
        }
        int i = 0;
        while (i < left.length) {
            if (this.a != 0) break;
            this.j(left[i], right[i]);
            ++i;
        }
        return this;
    }

    /**
     * Passes no comparator, so non-array objects must be Comparable.
     */
    public a_2 g(Object left, Object right) {
        return this.h(left, right, null);
    }

    /**
     * Only the sign of this value carries meaning, because Byte, Short, Character and custom
     * comparisons can return values other than -1 and 1.
     */
    public int u() {
        return this.a;
    }
}
