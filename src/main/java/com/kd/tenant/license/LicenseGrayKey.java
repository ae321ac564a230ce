/*
 * Key class that differs from LicenseKBCKey only by reporting LicenseType.GRAY.
 */
package com.kd.tenant.license;

/**
 * gray环境下的key类
 *
 */
public class LicenseGrayKey extends LicenseKBCKey {
    public LicenseGrayKey(String secretKey) {
        super(secretKey);
    }

    @Override
    LicenseType getLicenseType() {
        return LicenseType.GRAY;
    }

}
