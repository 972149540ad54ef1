/*
 * Stand-in for the tasks library's completion source (stubs/, see README): its task completes
 * once, with a result or a failure, and then calls each of its listeners once.
 */
package com.google.android.gms.tasks;

import app.tasks.CompletionListener;
import app.tasks.ReplyResult;

import java.util.ArrayList;
import java.util.List;

public final class TaskCompletionSource {
    private final Task task = new Task();

    public Task getTask() {
        return task;
    }

    public void setResult(Object result) {
        task.complete(result, null);
    }

    public void setException(Exception failure) {
        task.complete(null, failure);
    }

    public static final class Task implements ReplyResult {
        private final List<CompletionListener> listeners = new ArrayList<>();
        private boolean complete;
        private Object value;
        private Exception failure;

        /** Adds listener, which is called at once when the task is already complete. */
        public void addOnCompleteListener(CompletionListener listener) {
            synchronized (this) {
                if (!complete) {
                    listeners.add(listener);
                    return;
                }
            }
            listener.handleReply(this);
        }

        void complete(Object value, Exception failure) {
            List<CompletionListener> waiting;
            synchronized (this) {
                if (complete) {
                    throw new IllegalStateException("Task is already complete");
                }
                complete = true;
                this.value = value;
                this.failure = failure;
                waiting = new ArrayList<>(listeners);
                listeners.clear();
            }
            // In this stub, listeners run on the thread that completes the task or adds the
            // listener, unlike Play services, where addOnCompleteListener without an executor runs
            // them on the main thread.
            for (CompletionListener listener : waiting) {
                listener.handleReply(this);
            }
        }

        @Override
        public synchronized boolean succeeded() {
            return complete && failure == null;
        }

        @Override
        public synchronized Object value() {
            return value;
        }

        @Override
        public synchronized Exception failure() {
            return failure;
        }
    }
}
