/*
 * reset restarts Tealeaf and then clears the TLFCache and LayoutUtil statics by reflection.
 * setConfig writes straight into EOCore's config map for the Tealeaf module. posted and
 * postedTypes read back, in order, what EOCore.postMessage recorded.
 */
package com.tl.uic;

import com.ibm.eo.EOCore;
import com.tl.uic.model.BaseTarget;
import com.tl.uic.model.Control;
import com.tl.uic.util.LayoutUtil;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Starts each test on a new session with the shipped config, empty queues and no device state
 * seen yet: TLFCache and LayoutUtil keep theirs in statics that outlive a test.
 */
final class TestSupport {

    private TestSupport() {
    }

    static void reset() throws Exception {
        Tealeaf.disable();
        // The statics below are cleared after enabling and resuming, so whatever those calls left
        // in them is emptied too.
        Tealeaf.enable(RuntimeEnvironment.getApplication());
        Tealeaf.resumeTealeaf(true);
        for (String name : new String[]{"_tempQueue", "_preQueue", "_dcids", "_layouts", "prevClientState",
                "lastOPH", "_prevLogicalPageName", "currentOrientationData"}) {
            Object value = field(TLFCache.class, name).get(null);
            // Maps and collections are emptied in place, keeping the same object; any other listed
            // field is set to null.
            if (value instanceof Map) {
                ((Map<?, ?>) value).clear();
            } else if (value instanceof Collection) {
                ((Collection<?>) value).clear();
            } else {
                field(TLFCache.class, name).set(null, null);
            }
        }
        field(TLFCache.class, "currentOrientation").set(null, -1);
        field(LayoutUtil.class, "jsonObject").set(null, null);
        TLFCache.resetCount();
        // EOCore.start does not touch this static list, so it is cleared here by hand.
        EOCore.getPosts().clear();
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        // Renaming any of these private fields makes getDeclaredField throw and every test fail in
        // setUp.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static void setConfig(String key, Object value) {
        // Overrides the file value until EOCore.start clears the config; items are read back
        // through toString, so true is seen as "true".
        EOCore.setConfigItem(key, value, TealeafEOLifecycleObject.getInstance());
    }

    static Control control() {
        return new Control(new BaseTarget("send", "button", 0, 0, 10, 10));
    }

    static List<JSONObject> posted() {
        List<JSONObject> posted = new ArrayList<JSONObject>();
        for (Map.Entry<String, JSONObject> post : EOCore.getPosts()) {
            posted.add(post.getValue());
        }
        return posted;
    }

    static List<Integer> postedTypes() {
        List<Integer> types = new ArrayList<Integer>();
        for (JSONObject post : posted()) {
            // optInt gives 0 for a post without a type.
            types.add(post.optInt("type"));
        }
        return types;
    }
}
