/*
 * Represents one product entry of a KBC license. The entry's JSON text is flattened into the
 * string map app. readLicense copies the shared fields (dates, type, issuer, watermark and extra
 * data) from the parent license and takes product identity fields from the entry. Module details
 * come from the parent's groupsMap, looked up by the entry's sn with oldSn as a fallback. The
 * parent must have read its own fields and built groupsMap before the child's readLicense runs, as
 * LicenseKBCV2Impl does by creating children last.
 */
package com.kd.tenant.license;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;

/**
 *描述:解析KBC许可模型产品版本逻辑实现
 */
public class LicenseKBCV2ChildImpl extends License {

    private final static String LABEL_SN = "sn";
    private final static String LABEL_OLD_SN = "oldSn";
    private final static String LABEL_PRODUCT_TAG = "tag";
    private final static String LABEL_OLD_PRODUCT_TAG = "oldTag";
    private final static String LABEL_INSTANCE_ID = "instanceId";
    private final static String LABEL_CONTROL_TYPE = "controlType";
    private final static String LABEL_ID = "id";
    private final static String LABEL_NAME = "name";
    private final static String LABEL_VERSION = "version";
    private final static String LABEL_VENDOR = "vendor";
    private final static String LABEL_CUSTOMER = "customer";

    /**
     * Shares the parent's source and parses content at once, so a blank or malformed entry fails
     * here with LicenseFileErrorException, before readLicense is reached.
     */
    public LicenseKBCV2ChildImpl(String content, License parent) throws LicenseFileErrorException {
        this.content = content;
        this.parent = parent;
        this.source = parent.source;
        if (Objects.isNull(app)) {
            this.app = getAppFromContent();
        }
    }

    @Override
    public void readLicense() {
        this.version = this.parent.productVersion;
        this.id = app.get(LABEL_SN);
        this.type = this.parent.type;
        this.productInstanceID = app.get(LABEL_INSTANCE_ID);
        this.licCreateDate = this.parent.licCreateDate;
        this.createDate = this.parent.createDate;
        this.expireDate = this.parent.expireDate;
        this.softwareCode = parent.softwareCode;
        this.industry = this.parent.industry;
        this.trial = this.parent.trial;
        this.issuser = this.parent.issuser;
        this.controlType = app.get(LABEL_CONTROL_TYPE);
        this.productID = app.get(LABEL_ID);
        this.softwareName = app.get(LABEL_NAME);
        this.productVersion = app.get(LABEL_VERSION);
        // An entry without a tag uses its product id as the tag.
        this.productTag = app.getOrDefault(LABEL_PRODUCT_TAG,this.productID);
        this.oldProductTag = app.get(LABEL_OLD_PRODUCT_TAG);
        this.oldSn = app.get(LABEL_OLD_SN);
        this.sceneType = parent.sceneType;
        this.showWatermark = this.parent.showWatermark;
        this.marketLicType = this.parent.marketLicType;
        // 非必须
        String vendorData = app.get(LABEL_VENDOR);
        if(StringUtils.isNotEmpty(vendorData)){
            this.vendor = new LicenseProductVendor(vendorData);
        }
        String customerData = app.get(LABEL_CUSTOMER);
        if(StringUtils.isNotEmpty(customerData)){
            this.customer = new LicenseProductCustomer(customerData);
        }

        Map<String, List<ModuleLicenseInfo>> groupsMap = this.parent.groupsMap;
        // Looks up groups by this entry's sn first. If nothing is stored under it, the oldSn
        // groups are used, and an empty list if neither key is present, so the loop below never
        // sees null.
        this.moduleDetails = groupsMap.get(this.id);
        if (Objects.isNull(this.moduleDetails)) {
            this.moduleDetails = groupsMap.getOrDefault(this.oldSn,new ArrayList<>());
        }

        // Unless marketLicType is "1", the entry's validity is widened to cover every module. For
        // example, a module ending a month after the parent's expireDate moves this entry's
        // expireDate to that module end, and an earlier module begin pulls createDate back in the
        // same way. The parent's fields are untouched, because only this object's Date references
        // are reassigned.
        if (!"1".equals(marketLicType)) {
            for (ModuleLicenseInfo info : this.moduleDetails) {
                Date beginDate = info.getBeginDate();
                if (beginDate.before(this.createDate)) {
                    this.createDate = beginDate;
                }
                Date endDate = info.getEndDate();
                if (endDate.after(expireDate)) {
                    this.expireDate = endDate;
                }
            }
        }

        this.regUsers = this.parent.regUsers ;
        this.tag = this.parent.tag;

        this.licExtProp = this.parent.licExtProp;
    }

    /**
     * Reads from the flattened entry map, not from the parent, so label lookups on a child see
     * only its own product entry.
     */
    @Override
    protected String getLicenseLabelValue(String labelKey) {
        return this.app.get(labelKey);
    }

    /**
     * Any failure, including the empty-content check and a JSON parse error, is wrapped in
     * LicenseFileErrorException with INVALID_LICENSE. Null JSON values become empty strings. Other
     * values are stored through String.valueOf, so nested objects such as vendor and customer keep
     * their JSON text for the constructors in readLicense.
     */
    private Map<String, String> getAppFromContent() throws LicenseFileErrorException {
        Map<String, String> app = new HashMap<>();
        try {
            if (StringUtils.isEmpty(this.content)) {
                throw new Exception(ResManager.loadKDString("许可文件内容获取失败。","LicenseKBCV2ChildImpl_0","bos-mc-license", new Object[0]));
            }
            JSONObject res = JSONObject.parseObject(this.content);
            for (Map.Entry<String, Object> entry : res.entrySet()) {
                Object value =  entry.getValue();
                app.put(entry.getKey(), Objects.isNull(value) ?  "" : String.valueOf(value));
            }

            return app;
        } catch (Exception e) {
            throw new LicenseFileErrorException(LicenseFileErrorException.INVALID_LICENSE, e);
        }
    }
}
