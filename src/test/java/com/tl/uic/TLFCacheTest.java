/*
 * Drives TLFCache and checks what reaches EOCore.postMessage through the posts EOCore records.
 * Messages go in through addMessage or addMessageFromJSBridge; flush(false) is checked straight
 * away, while delayFlush and the bridge path are checked after idling the Robolectric main looper
 * for 3 seconds. Click and gesture placeholders keep their slot until updateClick or updateGesture
 * fills them. The type filter and the post inspection helpers are tested without posting.
 */
package com.tl.uic;

import static com.tl.uic.TestSupport.control;
import static com.tl.uic.TestSupport.posted;
import static com.tl.uic.TestSupport.postedTypes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.eo.EOCore;
import com.tl.uic.model.ClickPlaceHolder;
import com.tl.uic.model.EventInfo;
import com.tl.uic.model.Gesture;
import com.tl.uic.model.GesturePlaceHolder;
import com.tl.uic.model.JSBridgeData;
import com.tl.uic.model.Screenview;
import com.tl.uic.model.ScreenviewType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TLFCacheTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    private static Screenview screenview(String name) {
        return new Screenview(ScreenviewType.LOAD, name);
    }

    /**
     * An empty touch list, not null: a gesture with null touches is expected to be dropped.
     */
    private static Gesture gesture(String tlEvent) {
        return new Gesture(new EventInfo(tlEvent), Collections.emptyList());
    }

    private static void flushLater() {
        // delayFlush only schedules the flush on the main looper; idling for 3 seconds advances
        // Robolectric's clock and runs what fell due, so posts can be read afterwards.
        TLFCache.delayFlush(Tealeaf.getCurrentSessionId());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    }

    private static List<String> postedEvents() {
        List<String> events = new ArrayList<String>();
        for (JSONObject post : posted()) {
            // Reads tlEvent from each post's event object, so it suits only runs where every post
            // carries one.
            events.add(post.optJSONObject("event").optString("tlEvent"));
        }
        return events;
    }

    @Test
    public void queuedMessagesReachTheCoreInOrderWithTheirCount() {
        assertTrue(TLFCache.addMessage(screenview("Home")));
        assertTrue(TLFCache.addMessage(control()));
        flushLater();

        // A screenview posts as type 2 and a control as type 4, in the order they were added.
        assertEquals(Arrays.asList(2, 4), postedTypes());
        // Counts number messages from 1, so the second gets 2; reset restarts them through
        // resetCount.
        assertEquals(2, posted().get(1).optInt("count"));
        assertEquals(Tealeaf.getCurrentSessionId(), EOCore.getPosts().get(1).getKey());
    }

    @Test
    public void repeatedScreenviewIsRefused() {
        assertTrue(TLFCache.addMessage(screenview("Home")));
        // Only the case differs from Home, yet the second screenview is refused and never posted.
        assertFalse(TLFCache.addMessage(screenview("home")));
        flushLater();

        assertEquals(Arrays.asList(2), postedTypes());
    }

    @Test
    public void gestureGoesRightAfterTheLastControl() {
        TLFCache.addMessage(control());
        TLFCache.addMessage(screenview("Home"));
        TLFCache.addMessage(gesture("tap"));
        flushLater();

        // Added as control, screenview, gesture but posted as 4, 11, 2: the gesture moves up to
        // sit right after the control.
        assertEquals(Arrays.asList(4, 11, 2), postedTypes());
    }

    @Test
    public void whatIsSentWhileDisabledIsPostedFirstOnceEnabled() {
        TLFCache.addMessage(control());
        // The control queued before disabling survives; flushing while disabled posts nothing.
        Tealeaf.disable();
        TLFCache.flush(false);
        assertTrue(posted().isEmpty());

        Tealeaf.enable(RuntimeEnvironment.getApplication());
        TLFCache.addMessage(screenview("Home"));
        TLFCache.flush(false);

        // After enabling again, the held control goes before the newly added screenview.
        assertEquals(Arrays.asList(4, 2), postedTypes());
    }

    @Test
    public void pinchWithinTheGapAfterASwipeIsDropped() {
        TLFCache.addMessage(gesture("swipe"));
        // Comes with no clock advance after the swipe, so it falls inside the gap and is dropped.
        TLFCache.addMessage(gesture("pinch"));
        // The second swipe, 600 ms later, is kept, giving two swipe posts and no pinch.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        TLFCache.addMessage(gesture("swipe"));
        TLFCache.flush(false);

        assertEquals(Arrays.asList("swipe", "swipe"), postedEvents());
    }

    @Test
    public void typeFilterAnswersAlikeForObjectsAndRawStrings() {
        // Filtering is on with only types 2 and 10 allowed, so a type 4 control fails in each form
        // below.
        TestSupport.setConfig("FilterMessageTypes", true);
        TestSupport.setConfig("MessageTypes", "2,10");
        String webControl = "{\"type\":4}";

        assertFalse(TLFCache.testMessageType(control(), false));
        assertFalse(TLFCache.testMessageType(webControl, false));
        assertFalse(TLFCache.testMessageType(new JSBridgeData(webControl, "web"), false));
        // The JS bridge path applies the same filter and returns false.
        assertFalse(TLFCache.addMessageFromJSBridge(webControl, "web"));
        assertTrue(TLFCache.testMessageType(screenview("Home"), false));
        assertTrue(TLFCache.testMessageType("{\"type\":2}", false));
        // posts are filtered only with AddMessageTypeHeader
        assertTrue(TLFCache.testMessageType(control(), true));
    }

    @Test
    public void postTellsItsMessageTypesAndWhetherItHoldsWebData() {
        JSONArray post = new JSONArray().put(control().getJSON());
        // A post holding only a native control has no UIC data.
        assertFalse(TLFCache.testHasUICData(post.toString()));

        post.put(new JSBridgeData("{\"type\":2}", "web").getJSON());
        // Comes back as 2, 4 although the control was first in the array.
        assertEquals("2, 4", TLFCache.getMessageTypes(post.toString()));
        assertTrue(TLFCache.testHasUICData(post.toString()));
    }

    @Test
    public void jsBridgeMessageIsSentAsItCameWithItsCount() throws Exception {
        assertTrue(TLFCache.addMessageFromJSBridge("{\"type\":4,\"target\":{\"id\":\"pay\"}}", "checkout"));
        // No flush is called; idling the main looper is enough for the bridge message to be
        // posted.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        JSONObject sent = posted().get(0);
        assertEquals(4, sent.getInt("type"));
        assertEquals("pay", sent.getJSONObject("target").getString("id"));
        // Keeps the type and target it came with and gains a count of 1 and fromWeb true.
        assertEquals(1, sent.getInt("count"));
        assertTrue(sent.getBoolean("fromWeb"));
    }

    @Test
    public void clickPlaceholderHoldsBackTheQueueUntilUpdated() {
        ClickPlaceHolder click = new ClickPlaceHolder(Tealeaf.getCurrentSessionId());
        TLFCache.addMessage(click);
        TLFCache.addMessage(screenview("Home"));
        // With the placeholder at the head of the queue, flushing posts nothing, not even the
        // screenview behind it.
        TLFCache.flush(false);
        assertTrue(posted().isEmpty());

        // Filling the placeholder frees the queue; idling then posts the control in the click's
        // slot, ahead of the screenview.
        assertTrue(TLFCache.updateClick(control(), click));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        assertEquals(Arrays.asList(4, 2), postedTypes());
    }

    @Test
    public void gesturePlaceholderIsReplacedOrDroppedWithoutTouches() {
        GesturePlaceHolder tap = new GesturePlaceHolder(Tealeaf.getCurrentSessionId());
        GesturePlaceHolder swipe = new GesturePlaceHolder(Tealeaf.getCurrentSessionId());
        TLFCache.addMessage(tap);
        TLFCache.addMessage(swipe);

        // Null touches make the update fail, and the tap placeholder is dropped rather than
        // posted.
        assertFalse(TLFCache.updateGesture(new Gesture(new EventInfo("tap"), null), tap));
        assertTrue(TLFCache.updateGesture(gesture("swipe"), swipe));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        assertEquals(Arrays.asList("swipe"), postedEvents());
    }
}
