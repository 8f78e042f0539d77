/*
 * Stand-in for androidx.media3.common.C (androidx.media3 is served by no registry here): only
 * the constants that RadioDataSource uses.
 */
package androidx.media3.common;

public final class C {
    public static final long LENGTH_UNSET = -1;
    public static final int RESULT_END_OF_INPUT = -1;
    private C() {}
}
