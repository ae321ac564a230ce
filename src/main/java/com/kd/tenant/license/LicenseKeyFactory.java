/*
 * Holds decryption and signing key tables per environment; each table is a JSON object that maps
 * an encrypt key to key material. Lookups go by license source: the source CLOKD maps to the PRD
 * environment, and any other source maps to SIT. Tables are filled through setDec and setSign
 * before any lookup, and an environment without a table yields an empty string.
 */
package com.kd.tenant.license;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.util.StringUtils;

class LicenseKeyFactory {
    private LicenseType licenseType;
    private Map<String,JSONObject> dec = new HashMap<>();
    private Map<String,JSONObject> sign = new HashMap<>();

    //默认解密密钥
    private static final String TAG_DEFAULT = "kingdee eas nextcloud V1.0";

    //gpaas解密密钥
    private static final String TAG_GPAAS = "kingdee eas nextcloud gpaas V1.0";

    LicenseKeyFactory(LicenseType licenseType){
        this.licenseType=licenseType;
    }

    void setDec(String envType,JSONObject dec) {
        this.dec.put(envType,dec);
    }

    void setSign(String envType,JSONObject sign) {
        this.sign.put(envType,sign);
    }

    /**
     * Uses the CLOKD source, and so the PRD table, together with the default key.
     */
    String getDec() {
        return  getDec(getDefaultEncryptKey());
    }

    String getDec(String encryptKey) {
        return this.getString(dec,"CLOKD",encryptKey);
    }

    String getDec(String licenseSource, String encryptKey) {
        return this.getString(dec,licenseSource,encryptKey);
    }

    String getSign(String encryptKey) {
        return this.getString(sign,"CLOKD",encryptKey);
    }

    String getSign(String licenseSource, String encryptKey) {
        return this.getString(sign,licenseSource,encryptKey);
    }

    /**
     * For KBC, the entry for encryptKey is returned exactly as found, which may be null. Other
     * license types fall back to the default-key entry when that entry is missing or empty.
     */
    private String getString(Map<String,JSONObject> dict, String ls ,String encryptKey) {
        String envType=getEnvType(ls);
        JSONObject src4Env=dict.get(envType);
        if(Objects.isNull(src4Env)){
            return StringUtils.getEmpty();
        }

        String sign = src4Env.getString(encryptKey);
        if(licenseType==LicenseType.KBC){
            return sign;
        }
        if(StringUtils.isEmpty(sign)){
            sign=src4Env.getString(getDefaultEncryptKey());
        }
        return sign;
    }

    private static String getEnvType(String licenseSource) {
        return licenseSource.equals("CLOKD")?"PRD":"SIT";
    }

    /**
     * KBC has no default key, so the empty string is returned.
     */
    private String getDefaultEncryptKey(){
        return LicenseType.KBC == this.licenseType?StringUtils.getEmpty():TAG_DEFAULT;
    }

    static String getGpaasEncryptKey(){
        return TAG_GPAAS;
    }


}
