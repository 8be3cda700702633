/*
 * Robolectric tests of screen capture, from capture through to post. They cover auto layout on
 * resume, layouts held back until their web views' DCIDs arrive, screenshots written as PNG files,
 * and a capture with no activity. Each test resets shared state, drives the main looper and waits
 * for background work, then checks the messages the core received by their types and JSON.
 */
package com.tl.uic;

import static com.tl.uic.TestSupport.posted;
import static com.tl.uic.TestSupport.postedTypes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.tl.uic.example.ExampleActivity;
import com.tl.uic.example.ExampleHost;
import com.tl.uic.model.Layout;
import com.tl.uic.util.LogScreenTask;
import com.tl.uic.util.TaskRunner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LayoutCaptureTest {

    @Before
    public void setUp() throws Exception {
        // TLFCache and Tealeaf keep static state, so each test resets before it starts.
        TestSupport.reset();
    }

    /**
     * Formats a control as its kind and shown text, for example label Your name.
     */
    private static String shown(JSONObject control) throws Exception {
        return control.getString("tlType") + " " + control.getJSONObject("currentState").getString("text");
    }

    @Test
    public void autoLayoutSendsTheScreenAfterTheDeviceState() throws Exception {
        // shown before onResume starts the capture, as in ExampleHost
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).create().start().visible().resume().get();
        // The layout is captured by a background task after a delay. This real wait, then the
        // looper run, let it finish and post.
        ExampleHost.awaitBackgroundTask();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        // Type 1 is the client state and type 10 the layout, so the state is sent first.
        assertEquals(Arrays.asList(1, 10), postedTypes());
        JSONObject state = posted().get(0);
        JSONObject mobile = state.getJSONObject("mobileState");
        JSONObject layout = posted().get(1);
        assertEquals("orientationChange", state.getString("event"));
        assertTrue(mobile.getInt("deviceWidth") > 0);
        // The test requires the layout's device size and orientation to equal those in the state
        // sent before it.
        assertEquals(mobile.getInt("deviceWidth"), layout.getInt("deviceWidth"));
        assertEquals(mobile.getInt("deviceHeight"), layout.getInt("deviceHeight"));
        assertEquals(mobile.getInt("pageOrientation"), layout.getInt("orientation"));

        assertEquals("ExampleActivity", layout.getString("name"));
        JSONArray controls = layout.getJSONArray("controls");
        // Controls follow the order of the views in the tree (label, text box, button), with each
        // one's text in currentState.
        assertEquals("label Your name", shown(controls.getJSONObject(0)));
        assertEquals("textBox Ada", shown(controls.getJSONObject(1)));
        assertEquals("button Send", shown(controls.getJSONObject(2)));
        // A positive height shows the button was measured before capture, which is why the
        // activity is made visible first.
        assertTrue(controls.getJSONObject(2).getJSONObject("position").getInt("height") > 0);

        // a second screen while the device state is unchanged still gets its state and is sent
        Tealeaf.logScreenLayout(activity, "Again");
        ExampleHost.awaitBackgroundTask();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // An unchanged device state is still sent before the second layout, giving 1, 10, 1, 10.
        assertEquals(Arrays.asList(1, 10, 1, 10), postedTypes());
        assertEquals(mobile.getInt("deviceWidth"), posted().get(3).getInt("deviceWidth"));
    }

    @Test
    public void webViewLayoutIsSentOnceItsDcidIsSet() throws Exception {
        // setup runs the activity's full start, so its window exists before the views are added.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout webViews = new LinearLayout(activity);
        webViews.addView(new WebView(activity));
        webViews.addView(new WebView(activity));
        activity.setContentView(webViews);
        // Lets the new content attach and lay out before the capture reads it.
        ShadowLooper.idleMainLooper();
        // executeAndGet returns the captured layout. Both web views have no resource id, so they
        // are keyed by place paths under root.
        Layout layout = TaskRunner.executeAndGet(new LogScreenTask(Tealeaf.getCurrentSessionId(), activity, "Web", 200, false, false));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Nothing is posted while both of the layout's DCIDs are pending.
        assertTrue(posted().isEmpty());

        // place paths, so sorted they follow the controls' order
        List<String> webViewIds = new ArrayList<String>(new TreeSet<String>(layout.getWebViewDCIDs().keySet()));
        // One DCID is set and one is still pending, so nothing is posted yet.
        TLFCache.setDCID(webViewIds.get(0), "dcid-7", layout.getId());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(posted().isEmpty());

        // the second DCID comes after the first match
        TLFCache.setDCID(webViewIds.get(1), "dcid-8", layout.getId());
        // A longer looper run gives the send after the second match time to happen; then the state
        // and the layout go out.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);

        assertEquals(Arrays.asList(1, 10), postedTypes());
        JSONArray controls = posted().get(1).getJSONArray("controls");
        assertEquals("webView", controls.getJSONObject(0).getString("tlType"));
        // Each DCID is stored in its web view's currentState under dcid, in the order of the
        // sorted paths.
        assertEquals("dcid-7", controls.getJSONObject(0).getJSONObject("currentState").getString("dcid"));
        assertEquals("dcid-8", controls.getJSONObject(1).getJSONObject("currentState").getString("dcid"));
    }

    @Test
    public void screenshotIsWrittenAtTheViewsSize() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // The screenshot is written on a separate task, so the file appears later.
        Tealeaf.logLayoutHelper(activity, "Cart", false, false, true);

        // a real PNG under native graphics (robolectric.properties), written on TaskRunner's pool
        File png = new File(activity.getCacheDir(), "Activity_Cart_Cart.png");
        // Polls up to 500 times, 10 ms apart (about 5 s), until the file holds 24 bytes: the
        // 8-byte signature plus IHDR's length, type, width and height, 4 bytes each.
        for (int i = 0; i < 500 && png.length() < 24; i++) {
            Thread.sleep(10);
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(png))) {
            // The first four bytes of the PNG signature.
            assertEquals(0x89504E47, in.readInt());
            // Skips the last 4 signature bytes, the 4-byte chunk length and the 4-byte IHDR type,
            // to reach the width and then the height.
            in.skipBytes(12);
            assertEquals(root.getWidth(), in.readInt());
            assertEquals(root.getHeight(), in.readInt());
        }
    }

    @Test
    public void noActivityRemovesItsPlaceholder() {
        // With no activity the task yields null, and the placeholder it reserved is removed.
        assertNull(TaskRunner.executeAndGet(new LogScreenTask(Tealeaf.getCurrentSessionId(), null, "Gone", 100, false, false)));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        TLFCache.terminate();

        // After terminate flushes the queue, only the client state is posted and no layout
        // follows.
        assertEquals(Arrays.asList(1), postedTypes());
    }
}
