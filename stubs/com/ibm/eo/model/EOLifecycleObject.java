// Stand-in for the core library's module type: a module that the core serves config items to and posts for.
package com.ibm.eo.model;

public interface EOLifecycleObject {
    /**
     * The module's name; the core reads its config from files named after it.
     */
    String name();
}
