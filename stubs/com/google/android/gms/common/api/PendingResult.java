// Stand-in for Google Play services' PendingResult (com.google.android.gms.common.api):
// the result of a call, awaited or delivered to a callback on the main looper.
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {
    public abstract R await();

    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
