/*
 * Holds where one host call's answer goes and turns failures into the error list that the Dart
 * side reads.
 */
package app.pigeon;

import android.util.Log;

import app.collections.ListUtils;
import app.messaging.ReplyChannel;

import java.util.ArrayList;

/** Where one host API call's answer goes: results is the reply list, variant names the call. */
public final class ReplyCallback {
    public final ArrayList<Object> results;
    public final ReplyChannel reply;
    public final int variant;

    public ReplyCallback(ArrayList<Object> results, ReplyChannel reply, int variant) {
        this.results = results; this.reply = reply; this.variant = variant;
    }

    /** Sends the Dart side the error list [code, message, details] for failure. */
    public void fail(Throwable failure) {
        // IllegalStateException("closed") gives [IllegalStateException,
        // java.lang.IllegalStateException: closed, Cause: null, Stacktrace: ...], the shape the
        // tests check.
        reply.send(ListUtils.of(failure.getClass().getSimpleName(), failure.toString(),
                "Cause: " + failure.getCause() + ", Stacktrace: " + Log.getStackTraceString(failure)));
    }
}
