/*
 * Runnable for the argument-free host calls: kind 1 calls initializeCore and any other kind calls
 * optionsFromResource. The result completes future. An Exception, such as a missing google_app_id,
 * completes future as a failure rather than escaping run.
 */
package app.pigeon;

import com.google.android.gms.tasks.TaskCompletionSource;

/** Makes a call without arguments on the pool, and completes future with its outcome. */
public final class CompleteTask implements Runnable {
    public final FirebaseHostApi api;
    public final TaskCompletionSource future;
    /** 1: initializeCore; 0: optionsFromResource. */
    public final int kind;

    public CompleteTask(FirebaseHostApi api, TaskCompletionSource future, int kind) {
        this.api = api; this.future = future; this.kind = kind;
    }

    @Override
    public void run() {
        try {
            future.setResult(kind == 1 ? api.initializeCore() : api.optionsFromResource());
        } catch (Exception e) {
            future.setException(e);
        }
    }
}
