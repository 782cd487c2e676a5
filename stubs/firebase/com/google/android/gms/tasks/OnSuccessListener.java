/*
 * Stand-in for Google Play services' OnSuccessListener (the served library needs Google Play
 * services): the callback a Task hands its result to.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
