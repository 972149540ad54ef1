/*
 * Runnable that calls initializeApp with appName and request and completes future with the options
 * registered under that name. An IllegalStateException for a missing app id or API key becomes the
 * task's failure instead of escaping run.
 */
package app.pigeon;

import com.google.android.gms.tasks.TaskCompletionSource;

/** Makes a call that takes a request on the pool, and completes future with its outcome. */
public final class FetchTask implements Runnable {
    public final FirebaseHostApi api;
    public final FirebaseRequest request;
    public final String appName;
    public final TaskCompletionSource future;
    /** 0: initializeApp, the one call of this kind. */
    public final int kind;

    public FetchTask(FirebaseHostApi api, FirebaseRequest request, String appName, TaskCompletionSource future, int kind) {
        this.api = api; this.request = request; this.appName = appName; this.future = future; this.kind = kind;
    }

    @Override
    public void run() {
        try {
            // Answers the earlier registration, not request, when appName is already taken.
            future.setResult(api.initializeApp(appName, request));
        } catch (Exception e) {
            future.setException(e);
        }
    }
}
