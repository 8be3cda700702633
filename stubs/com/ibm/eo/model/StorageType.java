// Stand-in for the core library's storage kinds, as read by the environmental data service.
package com.ibm.eo.model;

public enum StorageType {
    PHONE_FREE
}
