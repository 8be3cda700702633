// Stand-in for the core library: serves config items from the JSON files shipped with the main code,
// holds the session and the environmental data service, and records each posted message in order
// instead of sending it to a server.
package com.ibm.eo;

import android.content.Context;

import com.ibm.eo.model.EOLifecycleObject;
import com.ibm.eo.model.OrientationData;
import com.ibm.eo.service.EnvironmentalDataService;
import com.ibm.eo.util.LogInternal;
import com.tl.uic.model.ClientMessageHeader;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class EOCore {
    private static final String[] CONFIG_FILES = {"AdvancedConfig.json", "LayoutConfig.json"};
    private static final Map<String, Map<String, Object>> configs = new ConcurrentHashMap<String, Map<String, Object>>();
    private static final List<Map.Entry<String, JSONObject>> posts = Collections.synchronizedList(new ArrayList<Map.Entry<String, JSONObject>>());
    private static volatile String currentSessionId;
    private static volatile EnvironmentalDataService environmentalDataService;

    private EOCore() {
    }

    /**
     * Starts a new session on the app's context and reads the config files afresh.
     */
    public static void start(Context context) {
        configs.clear();
        environmentalDataService = new EnvironmentalDataService(context.getApplicationContext());
        currentSessionId = UUID.randomUUID().toString().replace("-", "");
    }

    public static String getCurrentSessionId() {
        return currentSessionId;
    }

    /**
     * Null until start has been given the app's context.
     */
    public static EnvironmentalDataService getEnvironmentalDataService() {
        return environmentalDataService;
    }

    /**
     * Records the session id and the message's JSON as it is now; always accepted.
     */
    public static Boolean postMessage(EOLifecycleObject module, ClientMessageHeader message, String sessionId, OrientationData orientationData) {
        try {
            posts.add(new AbstractMap.SimpleEntry<String, JSONObject>(sessionId, new JSONObject(message.getJSON().toString())));
        } catch (Exception e) {
            LogInternal.logException(module.name(), e);
            return false;
        }
        return true;
    }

    /**
     * What postMessage recorded, in order: session id and message JSON.
     */
    public static List<Map.Entry<String, JSONObject>> getPosts() {
        return posts;
    }

    private static Map<String, Object> getConfig(EOLifecycleObject module) {
        Map<String, Object> config = configs.get(module.name());
        if (config == null) {
            config = new ConcurrentHashMap<String, Object>();
            for (String file : CONFIG_FILES) {
                try (InputStream in = EOCore.class.getClassLoader().getResourceAsStream(module.name() + file)) {
                    if (in == null) {
                        continue;
                    }
                    JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        config.put(key, json.get(key));
                    }
                } catch (Exception e) {
                    LogInternal.logException(module.name(), e);
                }
            }
            configs.put(module.name(), config);
        }
        return config;
    }

    public static void setConfigItem(String key, Object value, EOLifecycleObject module) {
        getConfig(module).put(key, value);
    }

    /**
     * An item whose value is an object comes as its JSON; null when the item is missing.
     */
    public static String getConfigItemString(String key, EOLifecycleObject module) {
        Object value = getConfig(module).get(key);
        return value == null ? null : value.toString();
    }

    public static boolean getConfigItemBoolean(String key, EOLifecycleObject module) {
        return Boolean.parseBoolean(getConfigItemString(key, module));
    }

    /**
     * 0 when the item is missing or no number.
     */
    public static int getConfigItemInt(String key, EOLifecycleObject module) {
        try {
            return Integer.parseInt(getConfigItemString(key, module));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
