package com.tl.uic;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ibm.eo.EOCore;
import com.tl.uic.model.BaseTarget;
import com.tl.uic.model.Layout;
import com.tl.uic.util.LogScreenTask;
import com.tl.uic.util.ScreenShotTask;
import com.tl.uic.util.TaskRunner;

/**
 * The library's entry point: an app enables it with its Application, then logs screens.
 */
public final class Tealeaf {
    /**
     * Volatile so that a write on one thread is seen by readers on others; no lock guards these
     * flags.
     */
    private static volatile boolean enabled = false;
    private static volatile boolean paused = false;
    private static volatile boolean usingPause = false;

    private Tealeaf() {
    }

    /**
     * Hands the app's context to the core, which starts a session. Does nothing while enabled.
     */
    public static void enable(Application application) {
        // Only the first call starts the core. After disable clears the flag, the next enable
        // calls EOCore.start again.
        if (!enabled) {
            EOCore.start(application);
            enabled = true;
        }
    }

    /**
     * Messages sent while disabled wait in TLFCache's pre-queue until it is enabled again.
     */
    public static void disable() {
        // This only clears the flag; nothing here stops the core or its session.
        enabled = false;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static String getCurrentSessionId() {
        return EOCore.getCurrentSessionId();
    }

    /**
     * False while capture is paused.
     */
    public static boolean isCaptureScreenContentsEnabled() {
        return !paused;
    }

    /**
     * Whether the app itself asked for the current pause.
     */
    public static boolean isUsingPause() {
        return usingPause;
    }

    public static void pauseTealeafIsUsingPause(boolean isUsingPause) {
        // Pausing always sets paused; usingPause only records whether the app itself asked.
        paused = true;
        usingPause = isUsingPause;
    }

    /**
     * Leaves capture on when captureScreenContents is true and paused when false, and clears
     * whether the app asked for a pause.
     */
    public static void resumeTealeaf(boolean captureScreenContents) {
        paused = !captureScreenContents;
        usingPause = false;
    }

    public static Boolean logScreenLayout(Activity activity, String name) {
        // Takes the delay from the core's config for this library's module, with no manual log and
        // no screenshot.
        return logScreenLayout(activity, name, EOCore.getConfigItemInt("DefaultAutoLayoutDelay", TealeafEOLifecycleObject.getInstance()), false, false);
    }

    /**
     * Reserves the screen's place in the queue now and captures its layout after delayMS.
     *
     * @return true when the capture was started
     */
    public static Boolean logScreenLayout(Activity activity, String name, int delayMS, boolean manualLog, boolean captureScreenShot) {
        // The session id is read now, on the caller's thread, so the capture belongs to the
        // session that was current when it was asked for. A null result from the runner means the
        // task did not start.
        return TaskRunner.execute(new LogScreenTask(getCurrentSessionId(), activity, name, delayMS, manualLog, captureScreenShot)) != null;
    }

    /**
     * Captures the visible controls of the activity's window, and with captureScreenShot a
     * screenshot of it.
     *
     * @return the layout, or null for no activity
     */
    public static Layout logLayoutHelper(Activity activity, String name, boolean unused, boolean manualLog, boolean captureScreenShot) {
        if (activity == null) {
            return null;
        }
        // The decor view is the whole window, and the content given to setContentView sits below
        // it.
        View root = activity.getWindow().getDecorView();
        Layout layout = new Layout(name);
        // "root" starts the place paths: a child gets its index at each level, e.g. "root/0/1".
        addControls(root, "root", layout);
        if (captureScreenShot) {
            // The screenshot is written later on the task runner, under className_name_name.png,
            // e.g. "Activity_Cart_Cart.png".
            TaskRunner.execute(new ScreenShotTask(root, name, name, activity.getClass().getSimpleName(), 0));
        }
        return layout;
    }

    /**
     * Adds a control for each visible view below view, leaving out plain containers. A view with
     * no resource name is named by its place in the tree.
     */
    private static void addControls(View view, String place, Layout layout) {
        // isShown is false when this view or any ancestor is not visible, or when the view is not
        // attached, so a hidden subtree adds nothing.
        if (!view.isShown()) {
            return;
        }
        // A WebView is a ViewGroup, but it is kept as one control and its children are not walked.
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                addControls(group.getChildAt(i), place + "/" + i, layout);
            }
            // Containers add no control of their own.
            return;
        }
        String id = place;
        if (view.getId() != View.NO_ID) {
            try {
                // Ids that are not from resources, such as generated ones, throw NotFoundException
                // here, so the view keeps its place path.
                id = view.getResources().getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException e) {
                // no resource name: keep its place
            }
        }
        int[] location = new int[2];
        // The coordinates are relative to the window, not the screen.
        view.getLocationInWindow(location);
        BaseTarget target = new BaseTarget(id, getTlType(view), location[0], location[1], view.getWidth(), view.getHeight());
        if (view instanceof TextView) {
            // Covers EditText and Button too, since both extend TextView; the tests expect
            // "textBox Ada" and "button Send".
            target.getCurrentState().put("text", ((TextView) view).getText().toString());
        }
        layout.getControls().add(target);
        if (view instanceof WebView) {
            // Registers the web view as waiting for its DCID, which keeps the layout's
            // getCanUpdate false.
            layout.getWebViewDCIDs().put(id, target);
        }
    }

    private static String getTlType(View view) {
        // Order matters: EditText and Button extend TextView, and ImageButton extends ImageView,
        // so each subclass is checked before its base.
        if (view instanceof WebView) {
            return "webView";
        } else if (view instanceof EditText) {
            return "textBox";
        } else if (view instanceof Button || view instanceof ImageButton) {
            return "button";
        } else if (view instanceof TextView) {
            return "label";
        } else if (view instanceof ImageView) {
            return "image";
        }
        return "view";
    }
}
