/*
 * Checks TaskRunner with a TaskCallable that doubles its input. executeAndGet returns onCall's
 * result, and onPostCall then runs once the main looper is idled. A finished task cannot be run
 * again, and a task cancelled before the looper runs never reaches onPostCall.
 */
package com.tl.uic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Looper;

import com.tl.uic.util.TaskCallable;
import com.tl.uic.util.TaskRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TaskRunnerTest {

    static class Doubling extends TaskCallable<Integer, Integer> {
        /**
         * Set by onPostCall and read by the test thread; stays null when onPostCall never ran.
         */
        volatile Thread postedOn;

        @Override
        public Integer onCall(Integer... params) {
            return params[0] * 2;
        }

        @Override
        public void onPostCall(Integer result) {
            postedOn = Thread.currentThread();
        }
    }

    @Test
    public void resultComesBackAndIsPostedOnTheMainThreadOnce() {
        Doubling task = new Doubling();
        // 21 doubled gives 42.
        assertEquals(Integer.valueOf(42), TaskRunner.executeAndGet(task, 21));
        ShadowLooper.idleMainLooper();

        assertEquals(Looper.getMainLooper().getThread(), task.postedOn);
        assertEquals(TaskCallable.Status.FINISHED, task.getStatus());
        // Running a finished task again gives null instead of a future.
        assertNull(TaskRunner.execute(task, 1));
    }

    @Test
    public void cancelledTaskIsNotPosted() throws Exception {
        Doubling task = new Doubling();
        // get waits for onCall, so cancel comes after the work is done but before the main looper
        // delivers onPostCall.
        TaskRunner.execute(task, 1).get();
        task.cancel();
        ShadowLooper.idleMainLooper();

        assertNull(task.postedOn);
    }
}
