package com.tl.uic.util;

import androidx.annotation.Nullable;

import java.util.concurrent.Callable;

/**
 * A concurrency framework to work with TaskRunner.
 */
public abstract class TaskCallable<P, R> implements Callable<R> {

    public enum Status {
        /**
         * Indicates that the task has not been executed yet.
         */
        PENDING,
        /**
         * Indicates that the task is running.
         */
        RUNNING,
        /**
         * Indicates that the task has finished.
         */
        FINISHED,
        /**
         * Indicates that the task was cancelled.
         */
        CANCELLED
    }

    /**
     * Status moves only PENDING to RUNNING to FINISHED, except for cancel(), which sets CANCELLED
     * from any state.
     */
    private Status status = Status.PENDING;

    private P[] parameters = null;

    /**
     * Varargs, so a call with no arguments stores an empty array, not null.
     */
    public void setParameters(@Nullable P... params) {
        this.parameters = params;
    }


    /**
     * Override this method to perform a computation on a background thread.
     * Lets the Task Runner fetch a result and call onPostCall
     *
     * @param params Optional params that Task Runner can set
     * @return The result of the operation computed.
     */
    abstract public R onCall(@Nullable P... params);

    /**
     * Runs on the calling thread before {@link #call()}.
     *
     * @see #postCall
     */
    public void onPreCall() {
        // this preCall is same thread as the thread that called execute()
    }

    /**
     * Runs on the UI thread after the call executes.
     *
     * @param result The return from the background thread
     *
     * @see #preCall
     */
    public void onPostCall(@Nullable R result) {
        // Execute post callable on the main thread
    }

    /**
     * Moves the task to running and calls {@link #onPreCall()}.
     */
    public final void preCall() { if (status != Status.PENDING) return; incrementStatus(); onPreCall(); }

    /**
     * Calls {@link #onPostCall} and marks the task as finished.
     */
    public final void postCall(@Nullable R result) { if (status != Status.RUNNING) return; onPostCall(result);  incrementStatus(); }

    /**
     * Calls {@link #onCall} and returns the result synchronously.
     *
     * @return The result of the operation computed.
     */
    public final R call() throws Exception {
        // Returns null without computing unless preCall has moved the task to RUNNING, and after a
        // cancel.
        if(status != Status.RUNNING) return null;
        return  onCall(parameters);
    }

    /**
     * Returns the current status of this TaskCallable object.
     *
     * @return The current status.
     */
    public Status getStatus() {
        return status;
    }

    /**
     * Leaves FINISHED and CANCELLED unchanged, so a cancelled task cannot be moved back to
     * running.
     */
    private void incrementStatus() {
        if(status == Status.PENDING) status = Status.RUNNING;
        else if (status == Status.RUNNING ) status = Status.FINISHED;
    }

    /**
     * Cancel the task.
     * <p>
     * A task that is already computing is not interrupted, but {@link #postCall} will not be called.
     */
    public final void cancel() { status = Status.CANCELLED; }

    /**
     * Whether or not the task has been cancelled.
     *
     * @return <tt>true</tt> if the task was cancelled, <tt>false</tt> otherwise.
     */
    public final boolean isCancelled() { return status == Status.CANCELLED; }

}
