/*
 * Waits a delay, captures an Activity's layout through Tealeaf.logLayoutHelper, and hands the
 * result to TLFCache under a placeholder reserved when the task was built. TaskRunner runs it:
 * onCall runs on a pool thread, and onPostCall counts down an optional latch on the main thread so
 * a waiting caller can proceed.
 */
package com.tl.uic.util;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.ibm.eo.EOCore;
import com.tl.uic.TLFCache;
import com.tl.uic.Tealeaf;
import com.tl.uic.model.Layout;
import com.tl.uic.model.LayoutPlaceHolder;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;

public class LogScreenTask extends TaskCallable<Void,Layout> {

    /**
     * Weak so a pending task does not keep a finished Activity alive; get() may return null by the
     * time onCall runs.
     */
    private WeakReference<Activity> activityWeakReference;
    private String name;
    private int delayMS;
    private LayoutPlaceHolder layoutPlaceHolder;
    private String sessionId;
    private CountDownLatch countDownLatch;
    private boolean manualLog;
    private boolean captureScreenShot;

    public LogScreenTask(String sessionId, Activity activity, String name, int delayMS, boolean manualLog, boolean captureScreenShot) {

        init(sessionId,activity,name,delayMS,manualLog,captureScreenShot);
    }

    private void init(String sessionId, Activity activity, String name, int delayMS, boolean manualLog, boolean captureScreenShot){
        this.sessionId = sessionId;
        activityWeakReference = new WeakReference<>(activity);
        // An empty name is replaced by the auto-layout display name, which can itself be null.
        this.name = (TextUtils.isEmpty(name)) ?LayoutUtil.getAutoLayoutScreenViewName(activity) : name;
        this.delayMS = delayMS;
        // The placeholder is reserved at construction, before the delay, and is later either
        // filled directly or attached to the layout.
        this.layoutPlaceHolder = TLFCache.addLayoutPlaceHolder(this.sessionId);
        this.manualLog = manualLog;
        this.captureScreenShot = captureScreenShot;

    }

    public final CountDownLatch getCountDownLatch() {
        return countDownLatch;
    }

    public final void setCountDownLatch(CountDownLatch countDownLatch) {
        this.countDownLatch = countDownLatch;
    }

    @Nullable
    @Override
    public final Layout onCall(@Nullable Void... param) {
        Layout layout = null;

        try {
            if(activityWeakReference != null) {
                // Blocks the pool thread for the full delay before capturing.
                Thread.sleep(delayMS);
                layout = Tealeaf.logLayoutHelper(activityWeakReference.get(), name, false, manualLog, captureScreenShot);
                // A null layout counts as loggable now and is passed to updateMessage as null.
                Boolean canLogNow = layout == null ? true : layout.getCanUpdate().booleanValue();

                //Update the placeholder message if the layout can be logged now
                if (canLogNow) {
                    TLFCache.updateMessage(layout, layoutPlaceHolder);
                    // When the recorded session is EOCore's current one, Tealeaf's current session
                    // id is flushed; otherwise the task's own recorded session is used.
                    TLFCache.delayFlush( (TextUtils.equals(sessionId, EOCore.getCurrentSessionId())) ? Tealeaf.getCurrentSessionId() : sessionId );

                } else {
                    if(layout != null) {
                        layout.setSessionId((TextUtils.equals(sessionId, EOCore.getCurrentSessionId())) ? Tealeaf.getCurrentSessionId() : sessionId);
                        // The layout carries its session and placeholder so the cache can fill the
                        // reserved slot later.
                        layout.setLayoutPlaceHolder(layoutPlaceHolder);
                    }

                    TLFCache.setLayout(layout);
                }
            }
            else{
                com.ibm.eo.util.LogInternal.log("LogScreenTask for "+name+" Got Garbage Collected will not have type 10");
            }
        } catch (Exception e) {
            LogInternal.logException(e, "Error in LogScreenTask.");
        }

        return layout;
    }

    @Override
    public final void onPostCall(@Nullable Layout layout) {
        if (getCountDownLatch() != null) {
            getCountDownLatch().countDown();
        }
    }
}
