/*
 * Reads a gray-environment license whose content is a JSON object. The constructor flattens its
 * top-level values to strings in app and builds a LicenseGrayKey from its secretKey entry.
 * readLicense then verifies the signature over the license field, Base64-decodes and decrypts it
 * into JSON, and copies its fields onto the inherited License state. Signature checks and
 * decryption each try the "CLOKD" key first and fall back to "CSZKD". Groups go into groupsMap
 * keyed by serial number, and each productInfos entry becomes a LicenseGrayChildImpl read against
 * this instance. The constructor must run before readLicense.
 */
package com.kd.tenant.license;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * gray环境下的bos license实现类
 *
 */
public class LicenseGrayImpl extends License {

    /**
     * Built once in the constructor and then read by both verify and getDecryptedData.
     */
    private LicenseKBCKey licenseKey;

    private static final String PARAM_SIGN = "sign";
    private static final String PARAM_LICENSE = "license";
    private static final String PARAM_SECRET_KEY = "secretKey";
    private static final String LABEL_CODE = "code";
    private static final String LABEL_TYPE = "type";
    private static final String LABEL_SCENE_TYPE = "sceneType";
    private static final String LABEL_PRODUCT_VERSION = "productVersion";
    private static final String LABEL_PRODUCT_NAME = "productName";
    private static final String LABEL_CREATE_DATE = "createDate";
    private static final String LABEL_EXPIRE_DATE = "expireDate";
    private static final String LABEL_ISS_USER = "issuser";
    private static final String LABEL_NAME = "name";
    private static final String LABEL_VERSION = "version";
    private static final String LABEL_INSTANCE_ID = "instanceId";
    private static final String LABEL_DEVICE_ID = "deviceId";
    private static final String LABEL_FEATURES = "features";
    private static final String LABEL_PRODUCT_INFO = "productInfos";
    private static final String LABEL_GROUPS = "groups";
    private static final String LABEL_GROUP_SIMPLE_CODE = "simpleCode";
    private static final String LABEL_GROUP_NAME = "name";
    private static final String LABEL_GROUP_COUNT = "count";
    private static final String LABEL_GROUP_COUNT_TYPE = "countType";
    private static final String LABEL_GROUP_DEPLOY_TYPE = "deployType";
    private static final String LABEL_GROUP_BILLING_TYPE = "billingType";
    private static final String LABEL_GROUP_RENT_RANGE = "rentRange";
    private static final String LABEL_GROUP_BEGIN_DATE = "beginDate";
    private static final String LABEL_GROUP_END_DATE = "endDate";
    private static final String LABEL_GROUP_SN = "sn";
    private static final String LABEL_GROUP_MODULES = "modules";
    private static final String LABEL_EXTRA_DATA = "extraData";
    private static final String LABEL_REG_USERS = "regUsers";
    private static final String LABEL_TAG = "tag";
    private static final String LABEL_LIC_EXT_PROP = "licExtProp";

    private static final int TYPE_TMP = 0;
    private static final int TYPE_STD = 1;

    private static final Log LOGGER = LogFactory.getLog(LicenseGrayImpl.class);

    /**
     * Content is parsed only when app is still null, so an app that is already set is kept. Empty
     * content throws before the key is built.
     */
    public LicenseGrayImpl(String content) throws Exception {
        this.content = content;
        this.moduleDetails = new ArrayList<>();
        // readLicense appends the issuer version to this label; for example, issuer version "2"
        // gives "GRAY_2".
        this.source = "GRAY";

        if (Objects.isNull(app)) {
            app = getAppFromContent();
        }

        // Requires app to be filled first. A missing secretKey entry makes app.get return null,
        // and that null is passed to the key.
        licenseKey = new LicenseGrayKey(getLicenseLabelValue(PARAM_SECRET_KEY));
    }

    public void setProductTag(String productTag) {
        this.productTag = productTag;
    }

    @Override
    public void readLicense() throws Exception {
        String data = getLicenseLabelValue(PARAM_LICENSE);
        String sign = getLicenseLabelValue(PARAM_SIGN);
        verify(data, sign);
        JSONObject info = this.getDecryptedData(data);

        // version keeps the license's own productVersion, while productVersion is pinned to
        // DEFAULT_PRODUCT_VERSION whatever the license says.
        String productVersion = (String) info.getOrDefault(LABEL_PRODUCT_VERSION, DEFAULT_PRODUCT_VERSION);

        this.version = productVersion;

        this.productVersion = DEFAULT_PRODUCT_VERSION;

        this.softwareName = info.getString(LABEL_PRODUCT_NAME);
        this.id = info.getString(LABEL_CODE);
        // A missing type defaults to 1, the same value as TYPE_STD.
        this.type = Objects.isNull(info.get(LABEL_TYPE)) ? 1 : info.getInteger(LABEL_TYPE);
        this.productInstanceID = info.getString(LABEL_INSTANCE_ID);
        this.createDate = info.getDate(LABEL_CREATE_DATE);
        this.expireDate = info.getDate(LABEL_EXPIRE_DATE);
        this.softwareCode = info.getString(LABEL_DEVICE_ID);
        // Gray licenses are set to non-trial and to the standard industry, whatever the decrypted
        // data holds.
        this.trial = false;
        this.sceneType = info.getString(LABEL_SCENE_TYPE);
        this.industry = LICENSE_INDUSTRY_STANDARD;

        JSONObject issInfo = info.getJSONObject(LABEL_ISS_USER);
        // The issuer block is optional. Without it, customer and issuser are not assigned and
        // source keeps the plain "GRAY" label.
        if (Objects.nonNull(issInfo)) {
            this.customer = new LicenseProductCustomer(issInfo.toJSONString());
            this.issuser = issInfo.getString(LABEL_NAME);
            this.source = this.source + "_" + issInfo.getString(LABEL_VERSION);
        }

        JSONObject extra = info.getJSONObject(LABEL_EXTRA_DATA);
        if (Objects.nonNull(extra)) {
            this.regUsers = extra.getString(LABEL_REG_USERS);
            this.tag = extra.getString(LABEL_TAG);

            // Each element is cast to JSONObject, so a non-object element throws
            // ClassCastException. The backing map of each object is appended to the inherited
            // licExtProp list.
            JSONArray propList = extra.getJSONArray(LABEL_LIC_EXT_PROP);
            if (Objects.nonNull(propList) && !propList.isEmpty()) {
                for (Object o : propList) {
                    JSONObject prop = (JSONObject) o;
                    licExtProp.add(prop.getInnerMap());
                }
            }
        }

        // Features must be assigned before the product-info loop, because each
        // LicenseGrayChildImpl constructor copies this license's features.
        this.features = getFeatures(info.getString(LABEL_FEATURES));
        String groups = info.getString(LABEL_GROUPS);
        this.groupsMap = getGroupsMap(groups);

        String productInfo = info.getString(LABEL_PRODUCT_INFO);
        // A missing or empty productInfos leaves children untouched and ends the read here.
        if (StringUtils.isEmpty(productInfo)) {
            return;
        }

        JSONArray productInfoList = JSONArray.parseArray(productInfo);
        if (Objects.isNull(productInfoList)) {
            return;
        }

        // If any child's readLicense throws, the loop stops, and the children already added stay
        // in the list.
        for (Object o : productInfoList) {
            LicenseGrayChildImpl child = new LicenseGrayChildImpl(o.toString(), this);
            child.readLicense();
            this.children.add(child);
        }

    }

    @Override
    protected String getLicenseLabelValue(String labelKey) {
        return this.app.get(labelKey);
    }

    /**
     * Each value is stored through toString, so a nested object or array keeps its JSON text and a
     * JSON null becomes the empty string.
     */
    private Map<String, String> getAppFromContent() throws Exception {
        Map<String, String> app = new HashMap<>();
        if (StringUtils.isEmpty(this.content)) {
            throw new Exception(ResManager.loadKDString("无法获取许可文件内容", "LicenseGrayImpl_0", "bos-mc-license"));
        }
        JSONObject res = JSONObject.parseObject(this.content);
        for (Map.Entry<String, Object> entry : res.entrySet()) {
            Object value = entry.getValue();
            app.put(entry.getKey(), Objects.isNull(value) ? StringUtils.getEmpty() : value.toString());
        }

        return app;

    }

    /**
     * An empty sign throws before either key is tried. If both keys reject the signature, the code
     * throws the signature-failure message.
     */
    private void verify(String data, String sign) throws Exception {
        if (StringUtils.isEmpty(sign)) {
            throw new Exception(ResManager.loadKDString("签名字段为空", "LicenseGrayImpl_1", "bos-mc-license"));
        }

        boolean verified = licenseKey.getRsa4sign("CLOKD").verify(data, sign);
        if (!verified) {
            verified = licenseKey.getRsa4sign("CSZKD").verify(data, sign);
        }

        if (!verified) {
            throw new Exception(ResManager.loadKDString("KBC许可验签失败", "LicenseGrayImpl_2", "bos-mc-license"));
        }
    }

    /**
     * Base64 decoding throws IllegalArgumentException on malformed input. An empty array from the
     * first key's decrypt counts as failure and triggers the second key, and if that is also empty
     * the method throws. The bytes that decrypt successfully are parsed as a JSON object.
     */
    private JSONObject getDecryptedData(String data) throws Exception {
        if (StringUtils.isEmpty(data)) {
            throw new Exception(ResManager.loadKDString("密文为空", "LicenseGrayImpl_3", "bos-mc-license"));
        }

        byte[] sourceData = Base64.getDecoder().decode(data.getBytes(StandardCharsets.UTF_8));
        byte[] decrypted = licenseKey.getAes("CLOKD").decrypt(sourceData);
        if (decrypted.length == 0) {
            LOGGER.info(ResManager.loadKDString("使用UAT密钥解析", "LicenseGrayImpl_5", "bos-mc-license"));
            decrypted = licenseKey.getAes("CSZKD").decrypt(sourceData);
        }

        if (decrypted.length == 0) {
            throw new Exception(ResManager.loadKDString("AES解密失败", "LicenseGrayImpl_6", "bos-mc-license"));
        }

        return JSONObject.parseObject(decrypted, JSONObject.class);

    }

    /**
     * Empty input gives an empty list. Any parse or cast failure, including a non-object element,
     * is rethrown wrapped in a checked Exception.
     */
    private List<JSONObject> getFeatures(String featuresJson) throws Exception {
        List<JSONObject> rs = new ArrayList<>();
        if (StringUtils.isEmpty(featuresJson)) {
            return rs;
        }

        try {
            JSONArray list = JSONArray.parseArray(featuresJson);
            for (Object o : list) {
                rs.add((JSONObject) o);
            }
            return rs;
        } catch (Throwable ex) {
            throw new Exception(ex);
        }
    }

    /**
     * Returns null rather than an empty map when groups is empty, so groupsMap can be null after
     * readLicense.
     */
    private Map<String, List<ModuleLicenseInfo>> getGroupsMap(String groupsJson) {
        if (StringUtils.isEmpty(groupsJson)) {
            return null;
        }

        JSONArray groupData = JSONArray.parseArray(groupsJson);

        Map<String, List<ModuleLicenseInfo>> rs = new HashMap<>();

        for (Object obj : groupData) {
            JSONObject group = (JSONObject) obj;
            String sn = group.getString(LABEL_GROUP_SN);
            ModuleLicenseInfo info = new ModuleLicenseInfo();
            // The simple code is used as both module name and alias.
            String groupNumber = group.getString(LABEL_GROUP_SIMPLE_CODE);
            info.setModuleName(groupNumber);
            info.setModuleAlias(groupNumber);
            info.setGroupName(group.getString(LABEL_GROUP_NAME));
            info.setLicenseNum(group.getIntValue(LABEL_GROUP_COUNT));
            info.setCountType(group.getString(LABEL_GROUP_COUNT_TYPE));
            info.setDeployType(group.getString(LABEL_GROUP_DEPLOY_TYPE));
            info.setBillingType(group.getString(LABEL_GROUP_BILLING_TYPE));

            // The window starts from the license's createDate and expireDate, which readLicense
            // has already set, and a group's own beginDate or endDate overrides them.
            Date beginDate = this.createDate;
            if (Objects.nonNull(group.get(LABEL_GROUP_BEGIN_DATE))) {
                beginDate = group.getDate(LABEL_GROUP_BEGIN_DATE);
            }

            Date endDate = this.expireDate;
            if (Objects.nonNull(group.get(LABEL_GROUP_END_DATE))) {
                endDate = group.getDate(LABEL_GROUP_END_DATE);
            }

            JSONArray rentRanges = group.getJSONArray(LABEL_GROUP_RENT_RANGE);
            // Widens the window to the earliest rent begin and the latest rent end. For example, a
            // group spanning days 10 to 20 with ranges 5–12 and 15–30 ends up 5 to 30. Each
            // range's map is also kept on the info.
            for (Object o : rentRanges) {
                JSONObject rentRange = (JSONObject) o;
                info.getRentRange().add(rentRange.getInnerMap());
                Date rentBeginDate = rentRange.getDate(LABEL_GROUP_BEGIN_DATE);
                if (rentBeginDate.before(beginDate)) {
                    beginDate = rentBeginDate;
                }

                Date rentEndDate = rentRange.getDate(LABEL_GROUP_END_DATE);
                if (rentEndDate.after(endDate)) {
                    endDate = rentEndDate;
                }
            }

            info.setBeginDate(beginDate);
            info.setEndDate(endDate);

            info.setSubModules(getModules(group.getString(LABEL_GROUP_MODULES)));

            // Groups that share a serial number collect into one list, and groups without sn
            // collect under the null key, which HashMap allows.
            List<ModuleLicenseInfo> infoList = rs.get(sn);
            if (Objects.isNull(infoList)) {
                infoList = new ArrayList<>();
                rs.put(sn, infoList);
            }
            infoList.add(info);
        }

        return rs;
    }

    /**
     * Empty input gives an empty list rather than null; otherwise the result holds each module
     * object's backing map in array order.
     */
    private List<Map<String, Object>> getModules(String modules) {
        List<Map<String, Object>> res = new ArrayList<>();
        if (StringUtils.isEmpty(modules)) {
            return res;
        }

        for (Object obj : JSONArray.parseArray(modules)) {
            JSONObject module = (JSONObject) obj;
            res.add(module.getInnerMap());
        }
        return res;
    }

}
