package com.tl.uic;

import static com.tl.uic.TestSupport.posted;
import static com.tl.uic.TestSupport.postedTypes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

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
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LayoutCaptureTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    private static String shown(JSONObject control) throws Exception {
        return control.getString("tlType") + " " + control.getJSONObject("currentState").getString("text");
    }

    @Test
    public void autoLayoutSendsTheScreenAfterTheDeviceState() throws Exception {
        // shown before onResume starts the capture, as in ExampleHost
        Robolectric.buildActivity(ExampleActivity.class).create().start().visible().resume();
        ExampleHost.awaitBackgroundTask();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        assertEquals(Arrays.asList(1, 10), postedTypes());
        JSONObject state = posted().get(0);
        JSONObject mobile = state.getJSONObject("mobileState");
        JSONObject layout = posted().get(1);
        assertEquals("orientationChange", state.getString("event"));
        assertTrue(mobile.getInt("deviceWidth") > 0);
        assertEquals(mobile.getInt("deviceWidth"), layout.getInt("deviceWidth"));
        assertEquals(mobile.getInt("deviceHeight"), layout.getInt("deviceHeight"));
        assertEquals(mobile.getInt("pageOrientation"), layout.getInt("orientation"));

        assertEquals("ExampleActivity", layout.getString("name"));
        JSONArray controls = layout.getJSONArray("controls");
        assertEquals("label Your name", shown(controls.getJSONObject(0)));
        assertEquals("textBox Ada", shown(controls.getJSONObject(1)));
        assertEquals("button Send", shown(controls.getJSONObject(2)));
        assertTrue(controls.getJSONObject(2).getJSONObject("position").getInt("height") > 0);
    }

    @Test
    public void webViewLayoutIsSentOnceItsDcidIsSet() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(new WebView(activity));
        ShadowLooper.idleMainLooper();
        Layout layout = TaskRunner.executeAndGet(new LogScreenTask(Tealeaf.getCurrentSessionId(), activity, "Web", 200, false, false));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(posted().isEmpty());

        String webViewId = layout.getWebViewDCIDs().keySet().iterator().next();
        TLFCache.setDCID(webViewId, "dcid-7", layout.getId());
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);

        assertEquals(Arrays.asList(1, 10), postedTypes());
        JSONObject webView = posted().get(1).getJSONArray("controls").getJSONObject(0);
        assertEquals("webView", webView.getString("tlType"));
        assertEquals("dcid-7", webView.getJSONObject("currentState").getString("dcid"));
    }

    @Test
    public void screenshotIsWrittenAtTheViewsSize() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        Tealeaf.logLayoutHelper(activity, "Cart", false, false, true);

        // a real PNG under native graphics (robolectric.properties), written on TaskRunner's pool
        File png = new File(activity.getCacheDir(), "Activity_Cart_Cart.png");
        for (int i = 0; i < 500 && png.length() < 24; i++) {
            Thread.sleep(10);
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(png))) {
            assertEquals(0x89504E47, in.readInt());
            in.skipBytes(12);
            assertEquals(root.getWidth(), in.readInt());
            assertEquals(root.getHeight(), in.readInt());
        }
    }

    @Test
    public void noActivityRemovesItsPlaceholder() {
        assertNull(TaskRunner.executeAndGet(new LogScreenTask(Tealeaf.getCurrentSessionId(), null, "Gone", 100, false, false)));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        TLFCache.terminate();

        assertEquals(Arrays.asList(1), postedTypes());
    }
}
