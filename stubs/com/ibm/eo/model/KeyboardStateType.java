// Stand-in for the core library's keyboard state, as read by the environmental data service.
package com.ibm.eo.model;

public enum KeyboardStateType {
    HIDDEN,
    SHOWN
}
