/*
 * Stand-in for Play services' task base class (not served under this shrunk name): the type that
 * com.google.android.gms.c.e completes. It has no members of its own that the app calls.
 */
package com.google.android.gms.c;

public abstract class a<TResult> {
}
