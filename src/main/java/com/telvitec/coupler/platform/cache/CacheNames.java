/*
 * Holds the four names under which CacheUtilImpl opens or creates its Ignite caches.
 */
package com.telvitec.coupler.platform.cache;

public class CacheNames {
    public static final String FLOWS = "FLOWS";
    public static final String FLOW_VERSION_IDS = "FLOW_VERSION_IDS";
    public static final String ENVIRONMENT_VARIABLES = "ENVIRONMENT_VARIABLES";
    public static final String FUNCTION = "FUNCTION";
}
