/*
 * Dispatches one host API message, chosen by the variant fixed at construction, onto the Firebase
 * plugin's cached thread pool, and replies when the resulting task completes. Each branch builds a
 * fresh result list and ReplyCallback around the reply channel. It then hands a
 * TaskCompletionSource to a runnable queued on the pool, and attaches a DispatchHandler as the
 * completion listener so the callback receives the task's outcome. Only variant 0 reads arguments
 * from the message.
 */
package app.pigeon;

import app.bridge.DispatchHandler;
import app.channel.MessageHandler;
import app.messaging.ReplyChannel;

import com.google.android.gms.tasks.TaskCompletionSource;

import io.flutter.plugins.firebase.core.FlutterFirebasePlugin;

import java.util.ArrayList;

/**
 * Channel message handler for the host API.
 *
 * <p>The {@code variant} selects the call. The work runs on the plugin's thread pool and the
 * reply is sent once the task completes.
 */
public final class PigeonCallHandler implements MessageHandler {
    public final int variant;
    public final HostApi delegate;

    public PigeonCallHandler(HostApi delegate, int variant) {
        this.delegate = delegate; this.variant = variant;
    }

    @Override
    public final void onMessage(Object msg, final ReplyChannel reply) {
        switch (variant) {
            case 0: {
        ArrayList<Object> wrapped = new ArrayList<Object>();
        // The message must be a list with the package name at index 0 and the request at index 1.
        // Any other shape fails with a ClassCastException or IndexOutOfBoundsException before any
        // work is queued.
        ArrayList<Object> args = (ArrayList<Object>) msg;
        String packageName = (String) args.get(0);
        FirebaseRequest request = (FirebaseRequest) args.get(1);
        ReplyCallback callback = new ReplyCallback(wrapped, reply, 3);
        FirebaseHostApi api = (FirebaseHostApi) delegate;
        final TaskCompletionSource future = new TaskCompletionSource();
        FlutterFirebasePlugin.cachedThreadPool.execute(new FetchTask(api,
            request, packageName, future, 0));
            // The listener is attached after the work is queued, which still works because a
            // listener added to an already completed Task is still invoked.
            future.getTask().addOnCompleteListener(
                new DispatchHandler(10, callback));
      return;
            }
            case 1: {
        ArrayList<Object> wrapped = new ArrayList<Object>();
        ReplyCallback callback = new ReplyCallback(wrapped, reply, 4);
        FirebaseHostApi api = (FirebaseHostApi) delegate;
        final TaskCompletionSource future = new TaskCompletionSource();
        FlutterFirebasePlugin.cachedThreadPool.execute(new CompleteTask(api,
            future, 1));
            future.getTask().addOnCompleteListener(
                new DispatchHandler(10, callback));
      return;
            }
            // Any variant other than 0 or 1 lands here. It differs from case 1 only in the
            // integers passed to ReplyCallback and CompleteTask.
            default: {
        ArrayList<Object> wrapped = new ArrayList<Object>();
        ReplyCallback callback = new ReplyCallback(wrapped, reply, 5);
        FirebaseHostApi api = (FirebaseHostApi) delegate;
        final TaskCompletionSource future = new TaskCompletionSource();
        FlutterFirebasePlugin.cachedThreadPool.execute(new CompleteTask(api,
            future, 0));
            future.getTask().addOnCompleteListener(
                new DispatchHandler(10, callback));
      return;
            }
        }
    }
}
