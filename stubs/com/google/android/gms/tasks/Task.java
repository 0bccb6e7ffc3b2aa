/*
 * Stand-in for Play services' com.google.android.gms.tasks.Task, the type that TaskImpl completes.
 * play-services-tasks serves the real one, but TaskImpl implements none of its abstract members,
 * so it can't be the base here. The app calls no member of it.
 */
package com.google.android.gms.tasks;

public abstract class Task<TResult> {
}
