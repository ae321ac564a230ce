/*
 * Holds the parsed state of one license as plain fields that a subclass fills in readLicense, and
 * exposes them through getters and a few setters. Subclasses decode content and look up labelled
 * values through getLicenseLabelValue. Getters return null or the declared defaults until
 * readLicense has run. Licenses can form a tree through children and parent, and getRealType maps
 * the raw type to 1 or 2 depending on the source. Source, environment, industry, software-name and
 * version constants are shared with subclasses.
 */
package com.kd.tenant.license;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.util.StringUtils;

// 授权信息抽象类
public abstract class  License {

    /**
     * Label-to-value map that getLicenseLabelValue implementations read from. It stays null unless
     * a subclass assigns it.
     */
    protected Map<String, String> app ;

    /**
     * Raw license text passed to the subclass constructor and decoded by readLicense. For
     * LicenseCacheImpl it is a hex string of AES-encrypted JSON.
     */
    protected String content;

    protected String filename; //license文件名
    /**
     * Origin marker that getRealType tests with contains() against FILE_SOURCE_ICRM and
     * FILE_SOURCE_KBC. LicenseCacheImpl sets it to FILE_SOURCE_ICRM.
     */
    protected String source;
    protected String cdKey ; // 授权码
    protected String softwareName; //授权所属产品名称
    protected String softwareCode; //授权所属产品编码
    protected String src_SoftwareCode;

    /**
     * Protected, so only subclasses create instances. Fields keep their declared defaults until
     * readLicense fills them.
     */
    protected License() {
    }

    protected boolean isHighAvail = false;
    protected String password;                 // 产品授权备注属性password
    /**
     * Raw type as read from the license. Its meaning differs by source, which is why getRealType
     * normalises it.
     */
    protected int type;                        //授权类型
    protected int counter;                     // 授权剩余使用次数
    protected Date expireDate;                 // 授权到期日期
    protected Date lastDate;                   // 最后一次运行日期
    protected Date initDate;                   // 首次使用日期
    protected String licenseType;              // 产品授权备注属性v
    protected String userInfo;                 // 被授权方
    protected String userName;                 // 被授权方用户名
    protected String licenseTo;                 // 被授权方用户名 license to
    protected String version;                  // 授权类别V
    protected Date   licCreateDate;            //签发时间
    protected Date   createDate;               //生效开始日期
    /**
     * Defaults to empty rather than null, so callers of the package-private getLibKey get a
     * non-null value even when no subclass sets it.
     */
    protected String libKey = "";
    protected boolean oldFormat = false;
    protected boolean trial = false;           //是否试用许可
    protected String id;                       //许可编号
    protected String tenantId;
    protected String packageModularType;       //许可内模块的类型
    protected String unLimitedPackageType;
    /**
     * Initialised here, so callers can add entries without a null check.
     */
    protected List<Map<String, Object>> licExtProp = new ArrayList<>();

    protected String subSystemType = "";        // mbts
    protected String productVersion = "";       // mbts
    protected String productName = "";          // 产品名称 mbts
    protected String controlPolicy = "";        // mbts
    //行业 默认Standard
    protected String industry = LICENSE_INDUSTRY_STANDARD;
    protected String checksum;                  //mbts
    protected String regUsers;                  //mbts
    protected String productInstanceID;         // 授权所启用产品的ID
    /**
     * Default product ID that is kept when a subclass does not assign another.
     */
    protected String productID = "V000733";
    /**
     * The field is typed as ModuleLicenseInfo, while getModuleDetails and setModuleDetails use a
     * raw List. LicenseCacheImpl fills it with one entry per module group.
     */
    protected List<ModuleLicenseInfo> moduleDetails;            // 产品主模块
    protected List modulePackageMap;            // 主模块所有子模块
    protected String[] unLimitedPackages;
    protected List validModuleLicenses;
    protected int validateStatus;               // license internal status code.
    protected Map subSystemModuleMap;
    protected Date serviceDate;                 // 服务开始日期
    protected String checksumPackDate;

    protected boolean isTeachEdition = false;      // 授权版本：是否教学版
    protected boolean isLimitEdition = false;      // 授权版本：是否精简版
    protected String cellString;
    protected String issuser;
    protected Date rentEndDate;

    protected String sceneType;

    protected String controlType;
    /**
     * 部署类型、计费类型和市场授权类型
     */
    protected String deployType;                   // 部署类型
    protected String billingType;                  // 计费类型
    protected String marketLicType;                // 市场授权类型



    protected List<LicenseProductInfo> productInfoList;//加密卡授权包含的产品列表

    protected String tag;


    /**
     * Starts empty. LicenseCacheImpl.readLicense adds the instance itself, so a single license
     * lists itself as its own child.
     */
    protected List<License> children = new ArrayList<>();

    /**
     * Null unless a subclass sets it. It points upward in the tree built through children.
     */
    protected License parent;

    protected LicenseProductVendor vendor;
    protected LicenseProductCustomer customer;

    protected Map<String, List<ModuleLicenseInfo>> groupsMap = new HashMap<>();
    /**
     * productTag, oldProductTag and oldSn default to empty strings, so their getters never return
     * null before assignment. LicenseCacheImpl copies the software name into productTag.
     */
    protected String productTag = StringUtils.getEmpty();
    protected String oldProductTag= StringUtils.getEmpty();
    protected String oldSn = StringUtils.getEmpty();
    /**
     * Watermark display starts on. There is no setter, so only a subclass can change it.
     */
    protected boolean showWatermark = true;


    protected List<JSONObject> features;

    public String getContent() {
        return this.content;
    }

    public String getFilename() {
        return this.filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }


    public String getSource() {
        return this.source;
    }


    public String getCdKey() {
        return cdKey;
    }

    public void setCdKey(String cdKey) {
        this.cdKey = cdKey;
    }

    public Map<String, String> getApp() {
        return this.app;
    }

    public String getCellString() {
        return cellString;
    }

    public void setCellString(String cellString) {
        this.cellString = cellString;
    }

    public int getValidateStatus() {
        return validateStatus;
    }

    public Date getLicCreateDate() {
        return licCreateDate;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public String getUserInfo() {
        return userInfo;
    }

    public String getVersion() {
        return version;
    }

    public String getSoftwareName() {
        return softwareName;
    }

    public int getCounter() {
        return counter;
    }

    /**
     * Reads the same lastDate field that getLastDate returns.
     */
    public Date getLastRunDate() {
        return lastDate;
    }

    public Date getInitialDate() {
        return initDate;
    }

    public Date getExpireDate() {
        return expireDate;
    }


    protected void setSoftwareName(String name) {
        softwareName = name;
    }

    protected void setSoftwareCode(String code) {
        softwareCode = code;
    }

    protected void setPassword(String pwd) {
        password = pwd;
    }

    /**
     * Implementations decode content and populate the fields, so the getters only carry license
     * data after this returns. Failures surface as exceptions.
     */
    public abstract void readLicense() throws Exception;

    /**
     * Looks up one labelled value of the decoded license. LicenseCacheImpl reads it from app.
     */
    protected abstract String getLicenseLabelValue(String labelKey) throws LicenseFileErrorException;





    public boolean isHighAvail() {
        return isHighAvail;
    }



    public Date getLastDate() {
        return lastDate;
    }


    public String getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    public String getPackageModularType() {
        return packageModularType;
    }

    public void setPackageModularType(String packageModularType) {
        this.packageModularType = packageModularType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getUnLimitedPackageType() {
        return unLimitedPackageType;
    }

    public void setUnLimitedPackageType(String unLimitedPackageType) {
        this.unLimitedPackageType = unLimitedPackageType;
    }

    public boolean isTrial() {
        return trial;
    }

    public void setTrial(boolean isTrial) {
        trial = isTrial;
    }

    public List getModuleDetails() {
        return moduleDetails;
    }

    /**
     * Takes a raw List and stores it in the typed field, so element types are not checked here.
     */
    public void setModuleDetails(List _moduleDetails) {
        moduleDetails = _moduleDetails;
    }

    public List getModulePackageMap() {
        return modulePackageMap;
    }

    public String[] getUnLimitedPackages() {
        return unLimitedPackages;
    }

    public List getValidModuleLicenses() {
        return validModuleLicenses;
    }

    String getLibKey() {
        return libKey;
    }



    public boolean isOldFormat() {
        return oldFormat;
    }

    public String getSoftwareCode() {
        return softwareCode;
    }

    public String getUserName() {
        return userName;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public String getProductName() {
        return productName;
    }

    public String getSubSystemType() {
        return subSystemType;
    }

    public String getControlPolicy() {
        return controlPolicy;
    }

    public void setControlPolicy(String controlPolicy) {
        this.controlPolicy = controlPolicy;
    }


    public String getIndustry() {
        return industry;
    }

    public void setIndustry(String industry) {
        this.industry = industry;
    }

    public Date getServiceDate() {
        return serviceDate;
    }

    public void setServiceDate(Date serviceDate) {
        this.serviceDate = serviceDate;
    }

    public String getChecksumPackDate() {
        return checksumPackDate;
    }

    public void setChecksumPackDate(String checksumPackDate) {
        this.checksumPackDate = checksumPackDate;
    }

    public String getLicenseTo() {
        return licenseTo;
    }

    public void setLicenseTo(String licenseTo) {
        this.licenseTo = licenseTo;
    }

    public boolean isLimitEdition() {
        return isLimitEdition;
    }

    public boolean isTeachEdition() {
        return isTeachEdition;
    }

    public int getType() {
        return type;
    }

    public String getChecksum() {
        return checksum;
    }

    public String getRegUsers() {
        return regUsers;
    }

    public String getProductInstanceID() {
        return productInstanceID;
    }

    public void setProductInstanceID(String productInstanceID) {
        this.productInstanceID = productInstanceID;
    }

    public String getProductID() {
        return productID;
    }

    public String getSrc_SoftwareCode() {
        return src_SoftwareCode;
    }

    public void setSrc_SoftwareCode(String src_SoftwareCode) {
        this.src_SoftwareCode = src_SoftwareCode;
    }

    public Map getSubSystemModuleMap() {
        return subSystemModuleMap;
    }

    public String getIssuser() {
        return issuser;
    }

    public Date getRentEndDate() {
        return rentEndDate;
    }


    public String getSceneType() {
        return sceneType;
    }

    public void setSceneType(String sceneType) {
        this.sceneType = sceneType;
    }

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public String getDeployType() {
        return deployType;
    }

    public void setDeployType(String deployType) {
        this.deployType = deployType;
    }

    public String getBillingType() {
        return billingType;
    }

    public void setBillingType(String billingType) {
        this.billingType = billingType;
    }

    public String getMarketLicType() {
        return marketLicType;
    }

    public void setMarketLicType(String marketLicType) {
        this.marketLicType = marketLicType;
    }

    public List<LicenseProductInfo> getProductInfoList() {
        return productInfoList;
    }

    public void setProductInfoList(List<LicenseProductInfo> productInfoList) {
        this.productInfoList = productInfoList;
    }

    /**
     * Returns the live list rather than a copy, so additions by callers are visible to this
     * license.
     */
    public List<License> getChildren() {
        return children;
    }

    public String getProductTag() {
        return productTag;
    }

    public String getOldProductTag() {
        return oldProductTag;
    }

    public String getOldSn() {
        return oldSn;
    }

    public boolean isShowWatermark() {
        return showWatermark;
    }


    public License getParent() {
        return parent;
    }

    public LicenseProductCustomer getCustomer() {
        return customer;
    }

    public List<JSONObject> getFeatures() {
        return features;
    }


    /**
     * Normalises type to 1 or 2 by source. An ICRM source maps type 0 to 1 and any other type to
     * 2. A KBC source maps type 1 to 1 and any other type to 2. Any other source gives 1. ICRM is
     * tested first, so a source containing both markers follows the ICRM rule. For example, source
     * ICRM with type 3 gives 2, and source REG with type 3 gives 1.
     */
    public int getRealType() {
        if (source.contains(FILE_SOURCE_ICRM)) {
            return type == 0 ? 1 : 2;
        } else if (source.contains(FILE_SOURCE_KBC)) {
            return type == 1 ? 1 : 2;
        } else {
            return 1;
        }
    }

    /**
     * Environment codes. LICENSE_SOURCES lists both, in this order.
     */
    public static final String LS_PRD = "CLOKD";
    public static final String LS_UAT = "CSZKD";
    public static final String[] LICENSE_SOURCES = {LS_PRD, LS_UAT};

    /**
     * Source markers that getRealType compares by substring. Only ICRM and KBC change its result.
     */
    public static final String FILE_SOURCE_REG = "REG";
    public static final String FILE_SOURCE_ICRM = "ICRM";
    public static final String FILE_SOURCE_KBC = "KBC";
    public static final String FILE_SOURCE_GRAY = "GRAY";


    /**
     * Default value assigned to the industry field.
     */
    public static final String LICENSE_INDUSTRY_STANDARD = "Standard";
    public static final String DEFAULT_SOFTWARE_NAME = "kingdee eas nextcloud V1.0";
    public static final String DEFAULT_PRODUCT_VERSION = "2.0";
}
