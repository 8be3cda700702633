package com.tl.uic.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ibm.eo.EOCore;
import com.tl.uic.TLFCache;
import com.tl.uic.model.Screenview;
import com.tl.uic.model.ScreenviewType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Plays the host of ExampleActivity under Robolectric and prints what the core received. Run it
 * with the command in the README; it is no test.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /**
     * Waits, for real, until a background task has handed its result to the main thread.
     */
    public static void awaitBackgroundTask() throws InterruptedException {
        // Polls while the main looper is still idle, at most 500 times 10 ms, about 5 seconds. It
        // stops as soon as a background task posts to the main thread, and returns after the 5
        // seconds even if nothing was posted.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void run() throws Exception {
        // The window is shown before onResume starts the capture, so that the emulated framework's
        // slow first start cannot outlast the capture delay.
        Robolectric.buildActivity(ExampleActivity.class).create().start().visible().resume();
        TLFCache.addMessage(new Screenview(ScreenviewType.LOAD, "Checkout"));
        // The message carries type 4, so it is queued as a control message.
        TLFCache.addMessageFromJSBridge("{\"type\":4,\"target\":{\"id\":\"pay\",\"tlType\":\"button\"}}", "checkoutWebView");

        awaitBackgroundTask();
        // Moves the main thread's clock 3 seconds ahead, so delayed work such as the capture delay
        // has run before terminate.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        TLFCache.terminate();

        // Each post is keyed by its session id.
        for (Map.Entry<String, JSONObject> post : EOCore.getPosts()) {
            JSONObject json = post.getValue();
            System.out.println("count " + json.get("count") + ", type " + json.get("type") + ", session " + post.getKey() + ": " + json);
        }
    }
}
