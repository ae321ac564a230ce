package com.kd.tenant.license;

class Utils {

    /**
     * 算法名称，如 ("AES", "ECB", "ISO10126Padding") 得 "AES/ECB/ISO10126Padding"
     */
    static String getCipherInstance(String... parts) {
        // Parts are joined in the given order, with no check on their count or emptiness.
        return String.join("/", parts);
    }
}
