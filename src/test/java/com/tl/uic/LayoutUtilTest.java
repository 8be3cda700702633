/*
 * Checks how LayoutUtil reads the AutoLayout config and how that affects what TLFCache accepts.
 * Each test sets AutoLayout to a JSON string before asking for page settings, mask ids, swipe
 * capture or user-event capture. A page's own entry wins, and the IBMGlobalScreenSettings entry
 * fills its gaps and serves pages without one. Without a global entry, built-in defaults fill gaps
 * and a screen with no entry pauses capture.
 */
package com.tl.uic;

import static com.tl.uic.TestSupport.control;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tl.uic.example.ExampleActivity;
import com.tl.uic.model.Screenview;
import com.tl.uic.model.ScreenviewType;
import com.tl.uic.util.LayoutUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutUtilTest {
    /**
     * Global entry spliced into the AutoLayout strings; its CaptureLayoutDelay of 700 and empty
     * DisplayName are read back for pages that do not set them.
     */
    private static final String GLOBAL = "\"IBMGlobalScreenSettings\":{\"ScreenChange\":true,\"DisplayName\":\"\",\"CaptureLayoutDelay\":700,\"CaptureUserEvents\":true}";

    /**
     * Built but not created; the tests expect the "Activity" key in AutoLayout to apply to this
     * plain Activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    @Before
    public void setUp() throws Exception {
        // TLFCache and LayoutUtil keep their state in statics, so without this reset one test's
        // AutoLayout and queue would leak into the next.
        TestSupport.reset();
    }

    @Test
    public void pageSettingsAreFilledFromTheGlobalEntryWhichServesUnknownPages() throws Exception {
        TestSupport.setConfig("AutoLayout", "{" + GLOBAL + ",\"Cart\":{\"DisplayName\":\"Basket\"}}");

        JSONObject cart = LayoutUtil.getLayoutInfo("Cart");
        assertEquals("Basket", cart.getString("DisplayName"));
        // Cart sets only DisplayName, so the 700 comes from the global entry.
        assertEquals(700, cart.getInt("CaptureLayoutDelay"));
        assertEquals("", LayoutUtil.getLayoutInfo("Unknown").getString("DisplayName"));
    }

    @Test
    public void screenWithoutUserEventsPausesCaptureAndAnotherResumesIt() {
        TestSupport.setConfig("AutoLayout", "{" + GLOBAL + ",\"Activity\":{\"CaptureUserEvents\":false}}");

        // The addMessage results below depend on this call having paused capture.
        assertFalse(LayoutUtil.doCaptureUserEvents(activity));
        assertFalse(TLFCache.addMessage(control()));
        // while paused only LOAD screenviews are taken
        assertTrue(TLFCache.addMessage(new Screenview(ScreenviewType.LOAD, "Cart")));
        assertFalse(TLFCache.addMessage(new Screenview(ScreenviewType.UNLOAD, "Home")));

        // ExampleActivity has no entry, so the global CaptureUserEvents of true applies and
        // capture resumes.
        assertTrue(LayoutUtil.doCaptureUserEvents(Robolectric.buildActivity(ExampleActivity.class).get()));
        assertTrue(TLFCache.addMessage(control()));
    }

    @Test
    public void builtInDefaultsFillAPageWithoutAGlobalEntryAndAScreenWithNoEntryPauses() throws Exception {
        TestSupport.setConfig("AutoLayout", "{\"Activity\":{\"NumberOfWebViews\":1},\"Cart\":{}}");

        // Neither Activity nor a global entry sets mask ids, so this string is the built-in
        // default.
        assertEquals("textView1,login.password,editText*", LayoutUtil.getMaskIdList(activity).getString(0));
        // Cart's empty entry does not take the 1 set for Activity.
        assertEquals(0, LayoutUtil.getLayoutInfo("Cart").getInt("NumberOfWebViews"));
        assertFalse(LayoutUtil.canCaptureGestureSwipe(activity));

        // With no entry for ExampleActivity and no global entry, the screen pauses capture and
        // turns screen contents capture off.
        assertFalse(LayoutUtil.doCaptureUserEvents(Robolectric.buildActivity(ExampleActivity.class).get()));
        assertFalse(Tealeaf.isCaptureScreenContentsEnabled());
    }
}
