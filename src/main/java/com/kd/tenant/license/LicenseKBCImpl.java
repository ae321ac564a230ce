/*
 * Reads a KBC license whose content is a JSON object holding a plain-JSON license field and a sign
 * field. The constructor flattens the top-level values into app and builds a LicenseKBCKey with an
 * empty secret. readLicense verifies the signature, parses the license text directly without
 * decryption, and fills the inherited License fields. It then expands groups into moduleDetails
 * and finally adds this instance to children.
 */
package com.kd.tenant.license;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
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
 * KBC License解析类
 *
 */
public class LicenseKBCImpl extends License {

    /**
     * Built with an empty secret and used only by verify; the license data is read as plain JSON.
     */
    private LicenseKBCKey licenseKey;

    private static final String PARAM_SIGN = "sign";
    private static final String PARAM_LICENSE = "license";
    private static final String LABEL_CODE = "code";
    private static final String LABEL_TYPE = "type";
    private static final String LABEL_SCENE_TYPE = "sceneType";
    private static final String LABEL_PRODUCT_ID = "productId";
    private static final String LABEL_PRODUCT_VERSION = "productVersion";
    private static final String LABEL_CREATE_DATE = "createDate";
    private static final String LABEL_EXPIRE_DATE = "expireDate";
    private static final String LABEL_ISS_USER = "issuer";
    private static final String LABEL_VERSION = "version";
    private static final String LABEL_INSTANCE_ID = "instanceId";
    private static final String LABEL_DEVICE_ID = "deviceId";
    private static final String LABEL_CONTROL_TYPE = "controlType";
    private static final String LABEL_DEPLOY_TYPE = "deployType";
    private static final String LABEL_BILLING_TYPE = "billingType";
    private static final String LABEL_GROUPS = "groups";
    private static final String LABEL_SIMPLE_CODE = "simpleCode";
    private static final String LABEL_NAME = "name";
    private static final String LABEL_COUNT = "count";
    private static final String LABEL_COUNT_TYPE = "countType";
    private static final String LABEL_RENT_RANGE = "rentRange";
    private static final String LABEL_BEGIN_DATE = "beginDate";
    private static final String LABEL_END_DATE = "endDate";
    private static final String LABEL_MODULES = "modules";
    private static final String LABEL_EXTRA_DATA = "extraData";
    private static final String LABEL_REG_USERS = "regUsers";
    private static final String LABEL_TAG = "tag";

    private static final String LABEL_PRODUCT_INFO = "productInfo";

    /**
     * Groups with this simple code are bundles that getModuleDetails splits into one entry per
     * module.
     */
    private static final String SINGLE_MODEL_CODE = "singleModel";

    private static final Log LOGGER = LogFactory.getLog(LicenseKBCImpl.class);

    /**
     * Any failure while reading content reaches the caller as a LicenseFileErrorException with
     * INVALID_LICENSE, through getAppFromContent.
     */
    public LicenseKBCImpl(String content) throws LicenseFileErrorException {
        this.content = content;
        this.moduleDetails = new ArrayList<>();
        this.source = "KBC";

        if (Objects.isNull(app)) {
            app = getAppFromContent();
        }

        licenseKey = new LicenseKBCKey(StringUtils.getEmpty());
    }

    @Override
    public void readLicense() throws Exception {
        String data = getLicenseLabelValue(PARAM_LICENSE);
        String sign = getLicenseLabelValue(PARAM_SIGN);
        verify(data, sign);
        // The text passed to verify is parsed as it stands, so the fields read are exactly the
        // ones the signature covered.
        JSONObject info = JSONObject.parseObject(data);

        String productVersion = (String) info.getOrDefault(LABEL_PRODUCT_VERSION, DEFAULT_PRODUCT_VERSION);

        this.version = productVersion;

        // Both version and productVersion take the license value, falling back to
        // DEFAULT_PRODUCT_VERSION when the key is absent.
        this.productVersion = productVersion;

        // The software name is fixed rather than read from the license, and the same value becomes
        // the product tag.
        this.softwareName = DEFAULT_SOFTWARE_NAME;
        this.productTag = this.softwareName;

        this.id = info.getString(LABEL_CODE);
        // A missing type becomes -1 here, whereas the gray parser uses 1.
        this.type = Objects.isNull(info.get(LABEL_TYPE)) ? -1 : info.getInteger(LABEL_TYPE);
        this.productInstanceID = info.getString(LABEL_INSTANCE_ID);
        this.createDate = info.getDate(LABEL_CREATE_DATE);
        this.expireDate = info.getDate(LABEL_EXPIRE_DATE);
        this.softwareCode = info.getString(LABEL_DEVICE_ID);
        this.sceneType = info.getString(LABEL_SCENE_TYPE);
        this.controlType = info.getString(LABEL_CONTROL_TYPE);
        this.deployType = info.getString(LABEL_DEPLOY_TYPE);
        this.billingType = info.getString(LABEL_BILLING_TYPE);

        JSONObject issInfo = info.getJSONObject(LABEL_ISS_USER);
        this.issuser = issInfo.getString(LABEL_NAME);
        // For example, issuer version "3" turns source into "KBC_3".
        this.source = this.source + "_" + issInfo.getString(LABEL_VERSION);

        String productInfo = info.getString(LABEL_PRODUCT_INFO);
        // productInfoList is assigned only when productInfo is present; otherwise it keeps its
        // inherited value.
        if (StringUtils.isNotEmpty(productInfo)) {
            this.productInfoList = getProductInfoList(productInfo);
        }

        String groups = info.getString(LABEL_GROUPS);
        // This replaces the empty list set in the constructor, and becomes null when groups is
        // empty.
        this.moduleDetails = getModuleDetails(groups);

        JSONObject extra = info.getJSONObject(LABEL_EXTRA_DATA);
        if (Objects.nonNull(extra)) {
            this.regUsers = extra.getString(LABEL_REG_USERS);
            this.tag = extra.getString(LABEL_TAG);
        }

        // children ends up containing this license itself; no separate child objects are built for
        // KBC licenses.
        this.children.add(this);
    }

    @Override
    protected String getLicenseLabelValue(String labelKey) {
        return this.app.get(labelKey);
    }

    /**
     * Both the empty-content case and any parse failure, including content that is not a JSON
     * object, are wrapped as INVALID_LICENSE with the original exception as cause. Values are
     * stored with String.valueOf, and a JSON null becomes the empty string.
     */
    private Map<String, String> getAppFromContent() throws LicenseFileErrorException {
        Map<String, String> app = new HashMap<>();
        try {
            if (StringUtils.isEmpty(this.content)) {
                throw new Exception(ResManager.loadKDString("许可文件内容获取失败。", "LicenseKBCImpl_0", "bos-mc-license"));
            }
            JSONObject res = JSONObject.parseObject(this.content);
            for (Map.Entry<String, Object> entry : res.entrySet()) {
                Object value = entry.getValue();
                app.put(entry.getKey(), Objects.isNull(value) ? "" : String.valueOf(value));
            }
            return app;
        } catch (Exception e) {
            throw new LicenseFileErrorException(LicenseFileErrorException.INVALID_LICENSE, e);
        }
    }

    /**
     * An empty sign throws before any key is used. Otherwise the signature passes if either the
     * "CLOKD" or the "CSZKD" key accepts it.
     */
    private void verify(String data, String sign) throws Exception {
        if (StringUtils.isEmpty(sign)) {
            throw new Exception(ResManager.loadKDString("签名字段为空", "LicenseKBCImpl_1", "bos-mc-license"));
        }

        boolean verified = licenseKey.getRsa4sign("CLOKD").verify(data, sign);
        if (!verified) {
            verified = licenseKey.getRsa4sign("CSZKD").verify(data, sign);
        }

        if (!verified) {
            throw new Exception(ResManager.loadKDString("KBC许可验签失败", "LicenseKBCImpl_2", "bos-mc-license"));
        }
    }

    /**
     * Each element must be a JSON object, and each is wrapped in a LicenseProductInfo in array
     * order.
     */
    private List<LicenseProductInfo> getProductInfoList(String productInfo) {
        JSONArray infoArr = JSONArray.parseArray(productInfo);
        List<LicenseProductInfo> res = new ArrayList<>();

        for (Object o : infoArr) {
            JSONObject infoJson = (JSONObject) o;
            res.add(new LicenseProductInfo(infoJson));
        }

        return res;
    }

    /**
     * Works in two passes. First, each group whose simple code equals singleModel, ignoring case,
     * is replaced by its modules; then every resulting entry becomes a ModuleLicenseInfo. For
     * example, a singleModel group with modules A and B yields two infos, A and B, each carrying
     * the group's rent range.
     */
    private List<ModuleLicenseInfo> getModuleDetails(String groupsJson) {
        if (StringUtils.isEmpty(groupsJson)) {
            return null;
        }

        JSONArray groupData = JSONArray.parseArray(groupsJson);

        JSONArray groups = new JSONArray();
        for (Object o : groupData) {
            JSONObject group = (JSONObject) o;
            String code = group.getString(LABEL_SIMPLE_CODE);
            if (SINGLE_MODEL_CODE.equalsIgnoreCase(code)) {
                Object range = group.get(LABEL_RENT_RANGE);
                JSONArray modules = group.getJSONArray(LABEL_MODULES);
                for (Object mo : modules) {
                    JSONObject module = (JSONObject) mo;
                    // Writes the group's range into the module object itself, so the second pass
                    // reads it like any other group's rentRange.
                    module.put(LABEL_RENT_RANGE, range);
                    groups.add(module);
                }
                continue;
            }
            groups.add(o);
        }

        List<ModuleLicenseInfo> res = new ArrayList<>();
        for (Object obj : groups) {
            JSONObject group = (JSONObject) obj;
            ModuleLicenseInfo info = new ModuleLicenseInfo();
            String groupNumber = group.getString(LABEL_SIMPLE_CODE);
            info.setModuleName(groupNumber);
            info.setModuleAlias(groupNumber);
            info.setGroupName(group.getString(LABEL_NAME));
            info.setLicenseNum(group.getIntValue(LABEL_COUNT));

            // Missing begin and end dates both start from the current time, not from the license
            // dates as in the gray parser. Rent ranges then widen them, so a group with no dates
            // and one range ending later gets that range's end.
            Date now = new Date();
            Date beginDate = now;
            if (Objects.nonNull(group.get(LABEL_BEGIN_DATE))) {
                beginDate = group.getDate(LABEL_BEGIN_DATE);
            }

            Date endDate = now;
            if (Objects.nonNull(group.get(LABEL_END_DATE))) {
                endDate = group.getDate(LABEL_END_DATE);
            }

            JSONArray rentRanges = group.getJSONArray(LABEL_RENT_RANGE);
            for (Object o : rentRanges) {
                JSONObject rentRange = (JSONObject) o;
                info.getRentRange().add(rentRange.getInnerMap());
                Date rentBeginDate = rentRange.getDate(LABEL_BEGIN_DATE);
                if (rentBeginDate.before(beginDate)) {
                    beginDate = rentBeginDate;
                }

                Date rentEndDate = rentRange.getDate(LABEL_END_DATE);
                if (rentEndDate.after(endDate)) {
                    endDate = rentEndDate;
                }
            }

            // Product id, count type, deploy type and billing type come from each entry,
            // independent of the license-level values set in readLicense.
            info.setProductId(group.getString(LABEL_PRODUCT_ID));
            info.setCountType(group.getString(LABEL_COUNT_TYPE));
            info.setDeployType(group.getString(LABEL_DEPLOY_TYPE));
            info.setBillingType(group.getString(LABEL_BILLING_TYPE));

            info.setBeginDate(beginDate);
            info.setEndDate(endDate);

            // An entry without a modules value gets an empty sub-module list.
            info.setSubModules(getModules(group.getString(LABEL_MODULES)));

            res.add(info);
        }

        return res;
    }

    /**
     * Empty input gives an empty list; otherwise the result holds each module object's backing map
     * in array order.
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
