package com.tl.uic;

import com.ibm.eo.model.EOLifecycleObject;

/**
 * This library's module, handed to every core call; the core reads its config from files named
 * after it, such as TealeafAdvancedConfig.json.
 */
public final class TealeafEOLifecycleObject implements EOLifecycleObject {
    /**
     * One instance, so every core call receives the same module.
     */
    private static final TealeafEOLifecycleObject INSTANCE = new TealeafEOLifecycleObject();

    private TealeafEOLifecycleObject() {
    }

    public static TealeafEOLifecycleObject getInstance() {
        return INSTANCE;
    }

    @Override
    public String name() {
        // The core's config file names derive from this name, so changing it changes which files
        // are read.
        return "Tealeaf";
    }
}
