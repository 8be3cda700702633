/*
 * Runs TaskCallable jobs on a shared thread pool and delivers their results on the main thread.
 * execute moves a pending task to RUNNING on the calling thread and submits a BackgroundTask,
 * which calls onCall on a pool thread and then posts a ForegroundTask whose postCall runs
 * onPostCall and marks the task FINISHED. Each stage checks the task status first, so a task
 * cancelled in between skips the remaining stages.
 */
package com.tl.uic.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskRunner {
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Between 2 and 4 core threads: 8 CPUs give min(7,4)=4, 2 CPUs give max(2,1)=2. The maximum
     * stays above the core size for any count, e.g. 1 CPU gives core 2 and maximum 3.
     */
    private static final int CORE_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT - 1, 4));
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static final int KEEP_ALIVE_SECONDS = 30;

    private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<>();
    private static final ExecutorService BACKGROUND_EXECUTOR;
    static {
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor( CORE_POOL_SIZE,
                MAXIMUM_POOL_SIZE,
                KEEP_ALIVE_SECONDS,
                TimeUnit.SECONDS,
                sPoolWorkQueue,
                Executors.defaultThreadFactory()
        );
        // Core threads also end after 30 idle seconds, so an idle pool keeps no threads.
        threadPoolExecutor.allowCoreThreadTimeOut( true );
        BACKGROUND_EXECUTOR = threadPoolExecutor;
    }

    /**
     * Bound to the main looper, so posted ForegroundTasks run on the UI thread.
     */
    private static final Handler FOREGROUND_HANDLER = new Handler( Looper.getMainLooper() );

    private static class ForegroundTask<P, R> implements Runnable {
        private final TaskCallable<P, R> callable;
        private final R result;

        public ForegroundTask( TaskCallable<P, R> callable, R result ) {
            this.callable = callable;
            this.result = result;
        }

        @Override
        public void run() {
            // A task cancelled after its background work finished skips onPostCall here.
            if( callable.getStatus() != TaskCallable.Status.RUNNING) {
                Log.e( ForegroundTask.class.getSimpleName(), "Task no longer running. Status: " + callable.getStatus() );
                return;
            }

            callable.postCall( result );
        }
    }

    private static class BackgroundTask<P, R> implements Callable<R> {
        private final TaskCallable<P, R> callable;

        public BackgroundTask( TaskCallable<P, R> callable ) {
            this.callable = callable;
        }

        @Override
        public R call() {
            try {
                if( callable.getStatus() != TaskCallable.Status.RUNNING) {
                    Log.e( BackgroundTask.class.getSimpleName(), "Task no longer running. Status: " + callable.getStatus() );
                    return null;
                }

                // If onCall throws, nothing is posted, so onPostCall does not run for this task.
                final R result = callable.call();
                // The result is also returned so a Future caller can read it without waiting for
                // the main-thread post.
                FOREGROUND_HANDLER.post( new ForegroundTask<>( callable, result ) );
                return result;
            } catch( Exception e ) {
                Log.e( getClass().getSimpleName(), "Exception Caught", e );
                return null;
            }
        }
    }

    public static <P, R> Future<R> execute( TaskCallable<P, R> callable, P ... params ) {
        try {
            // A task runs only once; a second execute on the same object returns null.
            if( callable.getStatus() != TaskCallable.Status.PENDING ) {
                Log.e( TaskRunner.class.getSimpleName(), "Task already started. Status: " + callable.getStatus() );
                return null;
            }

            callable.setParameters( params );
            // onPreCall runs here on the caller's thread, before the task is submitted.
            callable.preCall();

            return BACKGROUND_EXECUTOR.submit( new BackgroundTask<>( callable ) );
        } catch( Exception e ) {
            Log.e( TaskRunner.class.getSimpleName(), "Exception Caught", e );
            return null;
        }
    }

    public static <P, R> R executeAndGet( TaskCallable<P, R> callable, P ... params ) {
        try {
            Future<R> future = execute( callable, params );
            // Blocks the calling thread until the background call ends; null comes back if the
            // task was not pending, was cancelled before running, or failed.
            return future == null ? null : future.get();
        } catch( Exception e ) {
            Log.e( TaskRunner.class.getSimpleName(), "Exception Caught", e );
            return null;
        }
    }

    private TaskRunner() {
        // Private Constructor to prevent instantiation of utility class
    }
}
