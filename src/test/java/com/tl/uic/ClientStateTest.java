/*
 * Robolectric tests of TLFCache's client-state snapshots. They check that a state comes back only
 * when it changed, that a display rotation gives a new state tagged orientationChange, and that
 * the RemoveIp setting masks both addresses.
 */
package com.tl.uic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.Surface;
import android.view.WindowManager;

import com.tl.uic.model.ClientState;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClientStateTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts from reset state, so the first snapshot counts as a change.
        TestSupport.reset();
    }

    @Test
    public void onlyAChangedStateComesBackAndARotationIsTagged() throws Exception {
        assertEquals("orientationChange", TLFCache.hasClientStateChanged().getJSON().getString("event"));
        // Nothing changed since the first call, so no state comes back.
        assertNull(TLFCache.hasClientStateChanged());

        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // Rotating the emulated display changes the orientation reading, which makes the next
        // snapshot differ.
        shadowOf(windowManager.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        ClientState rotated = TLFCache.hasClientStateChanged();

        assertEquals(Surface.ROTATION_90, rotated.getMobileState().getOrientation());
        assertEquals("orientationChange", rotated.getJSON().getString("event"));
    }

    @Test
    public void removeIpPutsThePlaceholderInBothAddresses() throws Exception {
        TestSupport.setConfig("RemoveIp", true);
        JSONObject mobile = TLFCache.createClientState().getMobileState().getJSON();

        // Both the IPv4 and the IPv6 field carry the same placeholder text.
        assertEquals("ip-removed", mobile.getString("ip"));
        assertEquals("ip-removed", mobile.getString("ipv6"));
    }
}
