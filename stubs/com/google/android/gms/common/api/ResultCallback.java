// Stand-in for Google Play services' ResultCallback: receives the Result of a PendingResult. The
// bound matters: a raw ResultCallback must erase to onResult(Result).
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
