/*
 * Waits delayMS, then snapshots a view through EnhancedImageUtil.snapShot and returns whether that
 * succeeded. Like LogScreenTask, it runs through TaskRunner and counts down an optional latch in
 * onPostCall on the main thread.
 */
package com.tl.uic.util;

import android.view.View;

import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;

public class ScreenShotTask extends TaskCallable<Void,Boolean> {

    /**
     * Weak so the queued task does not hold the view; a collected view reaches snapShot as null.
     */
    private WeakReference<View> viewWeakReference;
    private String name;
    private String logicalPageName;
    private String className;
    private int delayMS;
    private CountDownLatch countDownLatch;

    public ScreenShotTask(View view,  String name, String logicalPageName, String className, int delayMS) {

        viewWeakReference = new WeakReference<>(view);
        this.name = name;
        this.logicalPageName = logicalPageName;
        this.className = className;
        this.delayMS = delayMS;
    }

    public final CountDownLatch getCountDownLatch() {
        return countDownLatch;
    }

    public final void setCountDownLatch(CountDownLatch countDownLatch) {
        this.countDownLatch = countDownLatch;
    }

    @Nullable
    @Override
    public final Boolean onCall(@Nullable Void... param) {
        // Stays false if the sleep is interrupted or snapShot throws.
        Boolean result = false;

        try {
            if(viewWeakReference != null) {
                Thread.sleep(delayMS);
               result = EnhancedImageUtil.snapShot(viewWeakReference.get(),name,logicalPageName,className);
            }
        } catch (Exception e) {
            LogInternal.logException(e, "Error in ScreenShotTask.");
        }

        return result;
    }

    @Override
    public final void onPostCall(@Nullable Boolean result) {
        if (getCountDownLatch() != null) {
            getCountDownLatch().countDown();
        }
    }
}
