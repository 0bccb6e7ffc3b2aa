/*
 * Stand-in for Play services' precondition checks (not served under this shrunk name):
 * a(boolean, message) is checkState, a(reference, message) is checkNotNull.
 */
package com.google.android.gms.common.internal;

public final class b {
    private b() {
    }

    public static void a(boolean expression, Object errorMessage) {
        if (!expression) {
            throw new IllegalStateException(String.valueOf(errorMessage));
        }
    }

    public static <T> T a(T reference, Object errorMessage) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        }
        return reference;
    }
}
