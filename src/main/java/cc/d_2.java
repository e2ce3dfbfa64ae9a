/*
 * Adds no logic of its own: each method passes its arguments to f_2 in the same order, and f_2's
 * result or exception comes back unchanged.
 */
package cc;

/** Static entry points that forward to the same-named methods of f_2. */
public final class d_2 extends f_2 {
    public static int b(int value, int bound) {
        // The f_2 qualifier is required because d_2 hides f_2's static b, so an unqualified call
        // here would call this method again and recurse until the stack overflows.
        return f_2.b(value, bound);
    }

    public static long c(long value, long bound) {
        return f_2.c(value, bound);
    }

    public static double d(double value, double bound) {
        return f_2.d(value, bound);
    }

    public static int e(int value, int bound) {
        return f_2.e(value, bound);
    }

    public static long f(long value, long bound) {
        return f_2.f(value, bound);
    }

    public static double g(double value, double low, double high) {
        return f_2.g(value, low, high);
    }

    public static int h(int value, int low, int high) {
        return f_2.h(value, low, high);
    }

    public static long i(long value, long low, long high) {
        return f_2.i(value, low, high);
    }

    public static a_2 j(int start, int end) {
        return f_2.j(start, end);
    }

    public static a_2 k(a_2 source, int amount) {
        return f_2.k(source, amount);
    }

    public static c_2 l(int start, int end) {
        return f_2.l(start, end);
    }
}
