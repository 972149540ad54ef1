/*
 * Stand-in for the Flutter engine's activity (stubs/, see README): an Activity that owns the
 * engine's messenger and plays the Dart side's two ways in. Messages and arguments pass as Java
 * objects, with no codec between the two sides.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import app.channel.MessageHandler;
import app.channel.MethodHandler;
import app.channel.MethodResult;

import io.flutter.plugin.common.MethodCall;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class FlutterActivity extends Activity {
    /** The engine's messenger: each channel's name to its MessageHandler or MethodHandler. */
    public final Map<String, Object> messenger = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureFlutterEngine(messenger);
    }

    /** The configuration hook, called from onCreate: the app registers its handlers here. */
    public void configureFlutterEngine(Map<String, Object> messenger) {
    }

    /** The Dart side sends message on channel and gets the reply, which may come from another thread. */
    public final Object send(String channel, Object message) throws Exception {
        CompletableFuture<Object> reply = new CompletableFuture<>();
        ((MessageHandler) messenger.get(channel)).onMessage(message, reply::complete);
        return reply.get(10, TimeUnit.SECONDS);
    }

    /**
     * The Dart side invokes method on channel and gets [value] on success, [code, message,
     * details] on an error, and null when the method is not implemented.
     */
    public final List<Object> invokeMethod(String channel, String method, Object arguments) throws Exception {
        CompletableFuture<List<Object>> reply = new CompletableFuture<>();
        ((MethodHandler) messenger.get(channel)).onMethodCall(new MethodCall(method, arguments), new MethodResult() {
            @Override
            public void sendSuccess(Object value) {
                reply.complete(Collections.singletonList(value));
            }

            @Override
            public void sendError(String code, String message, Object details) {
                reply.complete(Arrays.asList(code, message, details));
            }

            @Override
            public void sendUnsupported() {
                reply.complete(null);
            }
        });
        // If no reply comes within 10 seconds, this stub throws a TimeoutException, while a real
        // Dart-side call waits with no time limit.
        return reply.get(10, TimeUnit.SECONDS);
    }
}
