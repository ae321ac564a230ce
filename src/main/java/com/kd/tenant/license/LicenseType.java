package com.kd.tenant.license;

/**
 * The types of {@link License}. The lower-case name of each type is its key in the lks config.
 *
 */
public enum LicenseType {
    /**
     * Declaration order is the order types are loaded from the config. A missing section stops
     * every type declared after it.
     */
    CACHE, REG, ICRM, KBC, GRAY;
}
