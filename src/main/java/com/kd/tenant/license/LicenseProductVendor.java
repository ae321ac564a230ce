/*
 * Read-only vendor record for a licence product, parsed once from JSON object text when it is
 * constructed.
 */
package com.kd.tenant.license;

import com.alibaba.fastjson.JSONObject;

public class LicenseProductVendor {

    private String id;//供应商ID
    private String name;//供应商名称

    private static final String PARAM_ID = "id";
    private static final String PARAM_NAME = "name";

    /**
     * Parses the text with fastjson. A missing "id" or "name" key leaves that field null.
     */
    public LicenseProductVendor(String json){
        JSONObject info = JSONObject.parseObject(json);
        id = info.getString(PARAM_ID);
        name = info.getString(PARAM_NAME);
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }
}
