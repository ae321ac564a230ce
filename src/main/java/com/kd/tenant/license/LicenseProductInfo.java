/*
 * Holds a product's id, name, version and optional vendor, filled from a JSON object with those
 * four keys; the setters let callers replace any of them afterwards.
 */
package com.kd.tenant.license;

import com.alibaba.fastjson.JSONObject;

import kd.bos.util.StringUtils;

public class LicenseProductInfo {

    private String id;//产品ID
    private String name;//产品名称
    private String version;//产品版本号
    private LicenseProductVendor vendor;

    private static final String PARAM_ID = "id";
    private static final String PARAM_NAME = "name";
    private static final String PARAM_VERSION = "version";
    private static final String PARAM_VENDOR = "vendor";

    /**
     * Missing keys leave the matching field null. The vendor value is read as text and passed to
     * LicenseProductVendor only when it is non-empty, so a product without a vendor keeps a null
     * vendor.
     */
    public LicenseProductInfo(JSONObject productInfo){
        id = productInfo.getString(PARAM_ID);
        name = productInfo.getString(PARAM_NAME);
        version = productInfo.getString(PARAM_VERSION);
        String vendorJson = productInfo.getString(PARAM_VENDOR);
        if (StringUtils.isEmpty(vendorJson)) return;
        vendor = new LicenseProductVendor(vendorJson);
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return this.version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public LicenseProductVendor getVendor() {
        return this.vendor;
    }

    public void setVendor(LicenseProductVendor vendor) {
        this.vendor = vendor;
    }
}
