/*
 * Answers per-screen capture settings from the AutoLayout JSON config item, keyed by a screen's
 * simple class name. getLayoutInfo parses that item once into a static JSONObject and returns the
 * entry for a page, filling keys the entry lacks from the global settings entry or from built-in
 * defaults; a screen with no entry of its own gets the global entry itself. The screen helpers
 * derive a class name from an Activity, fragment or other object, fetch that entry and read one
 * field with their own fallback, and several first require ScreenChange through
 * isLoggingTurnedForScreen. doAutoLayoutHelper combines the entry with EOCore config flags to
 * decide whether, under which name and after what delay Tealeaf.logScreenLayout is called.
 */
package com.tl.uic.util;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.ibm.eo.EOCore;
import com.tl.uic.Tealeaf;
import com.tl.uic.TealeafEOLifecycleObject;
import com.tl.uic.model.BaseTarget;
import com.tl.uic.model.Layout;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LayoutUtil {

    /**
     * Lazily created singleton; volatile so the double-checked lock in getInstance publishes a
     * fully built instance. All other members are static, so the instance carries no state.
     */
    private static volatile LayoutUtil _myInstance;
    /**
     * Parsed AutoLayout config, cached once parsing succeeds; it stays null while the config item
     * is null or invalid, so every lookup then retries load. Page entries inside it receive merged
     * defaults from getLayoutInfo.
     */
    private static JSONObject jsonObject;
    private static String layoutData = null;

    /**
     * Lower bound in ms for a screen's capture delay; doAutoLayoutHelper replaces any delay at or
     * below it with the configured default.
     */
    private static final int MIN_DELAY = 100; //100ms

    // key of the global settings object that supplies defaults for every page entry
    public static final String TLF_IBM_GLOBAL_SCREEN_SETTINGS = "IBMGlobalScreenSettings";
    /**
     * Default constructor for LayoutUtil object.
     */

    private LayoutUtil() {}

    /**
     * Get the LayoutUtil singleton instance.
     *
     * @return LayoutUtil
     */
    public static LayoutUtil getInstance() {
        // The first, unsynchronized check avoids taking the lock once the instance exists; the
        // second check inside the lock stops two threads that both saw null from creating two
        // instances.
        if (_myInstance == null) {
            synchronized (LayoutUtil.class) {
                if (_myInstance == null) {
                    _myInstance = new LayoutUtil();
                }
            }
        }
        return _myInstance;
    }

    /**
     * private method to load the the AutoLayout key from TealeafLayoutConfig.json file to jsonObject
     */
    private static void load() {
        try {
            // When the item comes back null, jsonObject keeps its previous value; a parse error is
            // logged and also leaves it unset.
            layoutData = EOCore.getConfigItemString("AutoLayout",
                    TealeafEOLifecycleObject.getInstance());
            if (layoutData != null) {
                jsonObject = new JSONObject(layoutData);
            }
        } catch (Exception e) {
            LogInternal.logException(e, "Error in AutoLayout reading AutoLayout from TealeafLayoutConfig.json.");
        }
    }

    /**
     * Get Layout information JSONObject from a page name.
     *
     * @return JSONObject
     */
    public static JSONObject getLayoutInfo(String pageToFind) {

        Boolean isEmpty = false;

        // A null or empty page name selects the global settings entry instead of a page lookup;
        // getClassName(null) arrives here as null.
        if (pageToFind == null || "".equals(pageToFind)) {
            isEmpty = true;
        }
        try {
            // Parses lazily on first use; later calls reuse the cached object.
            if (jsonObject == null) {
                load();
            }


            if (jsonObject == null) {
                Log.e("UICAndroid", "Please review json data in TealeafLayoutConfig.json it might not be valid json format.");
                return null;
            }
            String pageName = pageToFind;

            // Unknown pages fall back to the global entry, e.g. a screen "SettingsActivity" with
            // no entry of its own gets the IBMGlobalScreenSettings object as a whole.
            if (isEmpty || !jsonObject.has(pageName)) {
                pageName = TLF_IBM_GLOBAL_SCREEN_SETTINGS;
            }

            JSONObject globalObject = null;
            // globalObject only supplies defaults for merging; when the config has no global
            // entry, a built-in set is assembled instead, taking CaptureLayoutDelay from
            // DefaultAutoLayoutDelay and adding a default masking block.
            if (jsonObject.has(TLF_IBM_GLOBAL_SCREEN_SETTINGS)) {
                globalObject = jsonObject.getJSONObject(TLF_IBM_GLOBAL_SCREEN_SETTINGS);
            } else {
                globalObject = new JSONObject();
                globalObject.put("ScreenChange", true);
                globalObject.put("DisplayName", "");
                globalObject.put("CaptureLayoutDelay", EOCore.getConfigItemInt("DefaultAutoLayoutDelay", TealeafEOLifecycleObject.getInstance()));
                globalObject.put("ScreenShot", false);
                globalObject.put("NumberOfWebViews", 0);
                globalObject.put("CaptureUserEvents", true);
                globalObject.put("CaptureScreenVisits", false);
                globalObject.put("CaptureLayoutOn", 2);
                globalObject.put("CaptureScreenshotOn", 0);
                globalObject.put("Masking", new JSONObject("{\n" +
                        "        \"HasMasking\": true,\n" +
                        "        \"HasCustomMask\": true,\n" +
                        "        \"Sensitive\": {\n" +
                        "          \"capitalCaseAlphabet\": \"X\",\n" +
                        "          \"number\": \"9\",\n" +
                        "          \"smallCaseAlphabet\": \"x\",\n" +
                        "          \"symbol\": \"#\"\n" +
                        "        },\n" +
                        "        \"MaskIdList\": [\n" +
                        "          \"textView1,login.password,editText*\"\n" +
                        "        ],\n" +
                        "        \"MaskValueList\": [\n" +
                        "          \"^3[47][0-9]{13}$\",\n" +
                        "          \"^4[0-9]{12}(?:[0-9]{3})?$\"\n" +
                        "        ]\n" +
                        "      }"));
                Log.e("UICAndroid", "Please review json data in TealeafLayoutConfig.json it might not be valid json format.");
            }
            JSONObject foundIt = null;

            // foundIt stays null when neither the page nor the global entry exists, so the caller
            // gets null even though built-in defaults were assembled above.
            if (jsonObject.has(pageName)) {
                foundIt = jsonObject.getJSONObject(pageName);
            }

            // fill in any settings missing from the page entry with the global defaults
            if (pageName != TLF_IBM_GLOBAL_SCREEN_SETTINGS && foundIt != null) {
                Iterator<String> keys = globalObject.keys();

                while (keys.hasNext()) {
                    String key = keys.next();
                    if (!foundIt.has(key)) {
                        foundIt.put(key, globalObject.get(key));
                    }
                }
            }

            return foundIt;
        } catch (Exception e) {
            // Any JSON error, such as a page value that is not an object, is logged and yields
            // null.
            LogInternal.logException(e, "Error in LayoutUtil getting value " + pageToFind + " AutoLayout from TealeafLayoutConfig.json.");
        }
        return null;
    }

    /**
     * Log the screen layout if ScreenChange is enabled for the screen.
     */
    public static Boolean doAutoLayout(Activity activity, String logicalPageName) {
        // Settings come from the Activity's own class entry; doAutoLayoutFrag looks up the
        // fragment's class instead while still logging against the Activity.
        return doAutoLayoutHelper(activity, logicalPageName, getClassName(activity));
    }

    public static Boolean doAutoLayoutFrag(Activity activity, String logicalPageName, Object fragment) {
        return doAutoLayoutHelper(activity, logicalPageName, getClassName(fragment));
    }

    /**
     * Keeps the text after the last dot, e.g. "com.app.LoginActivity" gives "LoginActivity" and a
     * nested "com.app.Outer$Inner" gives "Outer$Inner"; null stays null.
     */
    private static String getClassName(Object object) {
        if (object == null)
            return null;

        return object.getClass().getName().substring(object.getClass().getName().lastIndexOf('.') + 1);
    }


    /**
     * Always returns true. With LogViewLayoutOnScreenTransition on, the layout entry decides
     * whether to log, which name to use and the delay; with it off, the screen is logged with only
     * the logical page name unless auto instrumentation is disabled.
     */
    private static Boolean doAutoLayoutHelper(Activity activity, String logicalPageName, String className) {
        if (EOCore.getConfigItemBoolean("LogViewLayoutOnScreenTransition",
                TealeafEOLifecycleObject.getInstance())) {
            String screenViewName = null;
            try {
                // A missing entry is null here; an entry present but lacking ScreenChange or
                // DisplayName throws JSONException below, which the catch logs, and no layout is
                // logged.
                JSONObject layoutData = getLayoutInfo(className);

                //if layout data is not found this should not prevent the auto layout
                Boolean doLayout = layoutData == null ? !EOCore.getConfigItemBoolean("DisableAutoInstrumentation", TealeafEOLifecycleObject.getInstance()) :
                        layoutData.getBoolean("ScreenChange");

                //First we check if API set
                screenViewName = layoutData == null ? null :
                        layoutData.getString("DisplayName");

                //Second we check the logical page name
                if (!TextUtils.isEmpty(logicalPageName)) {
                    // Name precedence is a non-empty logicalPageName, then the entry's
                    // DisplayName, then the class name; e.g. no logical name and DisplayName ""
                    // gives "LoginActivity".
                    screenViewName = logicalPageName;

                } else if (TextUtils.isEmpty(screenViewName)) {
                    //Third if no layout json file entry, we use the logical class name
                    screenViewName = className;
                }

                int defaultDelay = EOCore.getConfigItemInt("DefaultAutoLayoutDelay",
                        TealeafEOLifecycleObject.getInstance());

                //if layout data is not found this should not prevent the auto layout
                int delay = layoutData == null ? defaultDelay : layoutData.getInt("CaptureLayoutDelay");

                // Example: CaptureLayoutDelay 50 or 100 is replaced by DefaultAutoLayoutDelay
                // while 150 is kept; the default itself is used without this check.
                if (delay <= MIN_DELAY) {
                    com.ibm.eo.util.LogInternal.log("Log screen delay value should be greater than " + MIN_DELAY + "ms, defaulted to " + defaultDelay);
                    delay = defaultDelay;
                }

                if (doLayout) {
                    Tealeaf.logScreenLayout(activity, screenViewName, delay, false, false);

                }
            } catch (Exception e) {
                LogInternal.logException(e, "Error in ");
            }

        } else if (!EOCore.getConfigItemBoolean("DisableAutoInstrumentation",
                TealeafEOLifecycleObject.getInstance())) {
            // Two-argument overload used when per-screen settings are off; the layout entry is not
            // consulted.
            Tealeaf.logScreenLayout(activity, logicalPageName);
        }

        return true;
    }

    public static Boolean doCaptureUserEvents(Activity activity) {
        Boolean captureUserEvents = false;
        try {
            // While Tealeaf.isUsingPause() is true this returns false without reading settings or
            // resuming.
            if (Tealeaf.isUsingPause()) {
                return captureUserEvents;
            }
            JSONObject layoutData = getLayoutInfo(getClassName(activity));
            // A missing entry and a missing CaptureUserEvents key both default to capturing.
            captureUserEvents = layoutData == null ? true :
                    layoutData.has("CaptureUserEvents") ?
                            layoutData.getBoolean("CaptureUserEvents") : true;

            // Capture is refused when the screen's ScreenChange is false or it has no entry, or
            // when CaptureUserEvents is false; isLoggingTurnedForScreen repeats the entry lookup.
            if (!isLoggingTurnedForScreen(activity) || !captureUserEvents) {
                com.ibm.eo.util.LogInternal.log("CaptureUserEvents for display name:" + (layoutData == null ? null : layoutData.getString("DisplayName")));
                Tealeaf.pauseTealeafIsUsingPause(false);
                return false;
            }
        } catch (Exception e) {
            LogInternal.logException(e, "Error in ");
        }

        // Reached on success and after a caught exception; after an exception captureUserEvents
        // holds whatever was set before the throw, false if the throw came first.
        Tealeaf.resumeTealeaf(captureUserEvents);
        return captureUserEvents;
    }

    public static Boolean canCaptureUserEvents(Activity activity) {
        Boolean captureUserEvents = false;
        try {
            JSONObject layoutData = getLayoutInfo(getClassName(activity));
            // A screen with no entry returns false here, since isLoggingTurnedForScreen treats a
            // null entry as off.
            if (!isLoggingTurnedForScreen(activity)) {
                return false;
            }
            captureUserEvents = layoutData == null ? true :
                    layoutData.has("CaptureUserEvents") ?
                            layoutData.getBoolean("CaptureUserEvents") : true;
        } catch (Exception e) {
            LogInternal.logException(e, "Error in ");
        }

        return captureUserEvents;
    }

    public static Boolean doCaptureScreenVisits(Activity activity) {
        Boolean captureScreenVisits = false;
        try {

            JSONObject layoutData = getLayoutInfo(getClassName(activity));

            // Visits default to true when the key is absent; an exception after this point leaves
            // the initial false.
            if (!isLoggingTurnedForScreen(activity)) {
                return false;
            }

            captureScreenVisits = layoutData == null ? true :
                    layoutData.has("CaptureScreenVisits") ?
                            layoutData.getBoolean("CaptureScreenVisits") : true;


        } catch (Exception e) {
            LogInternal.logException(e, "Error in ");
        }

        return captureScreenVisits;
    }

    public static int doCaptureLayoutOn(Activity activity) {
        // 2 is the fallback when the key is absent or reading it throws; 0 is returned when
        // logging is off for the screen.
        int captureLayoutOn = 2;
        try {

            JSONObject layoutData = getLayoutInfo(getClassName(activity));

            if (!isLoggingTurnedForScreen(activity)) {
                return 0;
            }

            captureLayoutOn = layoutData == null ? 2 :
                    layoutData.has("CaptureLayoutOn") ?
                            layoutData.getInt("CaptureLayoutOn") : 2;


        } catch (Exception e) {
            LogInternal.logException(e, "Error in ");
        }

        return captureLayoutOn;
    }

    public static int doCaptureScreenShotsOn(Object screen) {
        // Accepts any object, such as a fragment; 1 is the fallback when the key is absent or
        // reading it throws, and 0 means logging is off for the screen.
        int captureScreenshotOn = 1;
        try {

            JSONObject layoutData = getLayoutInfo(getClassName(screen));

            if (!isLoggingTurnedForScreen(screen)) {
                return 0;
            }

            captureScreenshotOn = layoutData == null ? 1 :
                    layoutData.has("CaptureScreenshotOn") ?
                            layoutData.getInt("CaptureScreenshotOn") : 1;


        } catch (Exception e) {
            LogInternal.logException(e, "Error in ");
        }

        return captureScreenshotOn;
    }

    public static String getAutoLayoutScreenViewName(Object screen) {
        String displayName = null;
        try {
            // Only resolves a name when per-screen settings are on; otherwise null is returned,
            // which LogScreenTask then keeps as its name.
            if (screen != null && EOCore.getConfigItemBoolean("LogViewLayoutOnScreenTransition",
                    TealeafEOLifecycleObject.getInstance())) {
                String className = getClassName(screen);
                JSONObject layoutData = getLayoutInfo(className);
                displayName = layoutData == null ? null :
                        layoutData.getString("DisplayName");

                // An empty DisplayName falls back to the class name; an entry without the key
                // throws, so the catch leaves null.
                displayName = TextUtils.isEmpty(displayName) ? className : displayName;
            }
        } catch (Exception e) {
            LogInternal.logException(e, "Error in ");
        }
        return displayName;
    }

    public static JSONArray getMaskIdList(Object screen) {
        JSONArray maskIdList = null;
        try {
            if (screen != null && EOCore.getConfigItemBoolean("LogViewLayoutOnScreenTransition",
                    TealeafEOLifecycleObject.getInstance())) {
                String className = getClassName(screen);
                JSONObject layoutData = getLayoutInfo(className);
                // Reads Masking.MaskIdList from the merged entry; if either level is missing the
                // JSONException is logged and null is returned.
                maskIdList = layoutData == null ? null :
                        layoutData.getJSONObject("Masking").getJSONArray("MaskIdList");
            }
        } catch (Exception e) {
            LogInternal.logException(e, "Error in ");
        }
        return maskIdList;
    }

    public static JSONArray getControlsJsonArray(Layout layout) {
        JSONArray array = new JSONArray();
        // Never returns null: a null layout, null controls or an empty list give an empty array;
        // otherwise each control's JSON is appended in list order.
        if (layout == null || layout.getControls() == null)
            return array;

        List<BaseTarget> controls = layout.getControls();

        if (controls == null || controls.size() <= 0) {
            return array;
        }

        for (int i = 0; i < controls.size(); i++) {
            array.put(controls.get(i).getJSON());
        }

        return array;
    }

    public static boolean takeScreenShot(Object screen) {
        // getLayoutInfo handles its own errors; a missing ScreenShot key or a non-boolean value
        // throws JSONException below and yields false.
        JSONObject layoutData = getLayoutInfo(getClassName(screen));

        try {
            return layoutData == null ? false :
                    layoutData.getBoolean("ScreenShot");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reports ScreenChange for the screen: no entry gives false, an entry without the key gives
     * true, and if reading the key throws the initial true is returned.
     */
    private static boolean isLoggingTurnedForScreen(Object screen) {

        boolean trackScreenChange = true;
        try {
            JSONObject layoutData = getLayoutInfo(getClassName(screen));
            trackScreenChange = layoutData == null ? false :
                    layoutData.has("ScreenChange") ?
                            layoutData.getBoolean("ScreenChange") : true;
        } catch (Exception e) {
            LogInternal.logException(e, "Error in ");
        }

        return trackScreenChange;
    }

    public static Boolean canCaptureGestureSwipe(Activity activity) {
        // Swipes need user-event capture first; they are then allowed only when NumberOfWebViews
        // is zero, which is also the result when the key or entry is absent.
        if(!canCaptureUserEvents(activity)){
            return false;
        }

        int numberOfWebviews = 0;
        try {
            JSONObject layoutData = getLayoutInfo(getClassName(activity));

            try {
                numberOfWebviews = layoutData == null ? 0 :
                        layoutData.has("NumberOfWebViews") ?
                                layoutData.getInt("NumberOfWebViews") : 0;
            }
            catch (Exception e) {
                LogInternal.logException(e, "Error in ");
            }
        } catch (Exception e) {
            LogInternal.logException(e, "Error in ");
        }

        return numberOfWebviews == 0;
    }
}
