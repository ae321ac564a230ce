/*
 * Carries one module's license data: counts, dates, group details, sub-modules and billing
 * attributes, set and read through plain accessors. Two instances are equal when module name and
 * sub-license ID match ignoring case and license count and trial flag match exactly. hashCode uses
 * the same four values with the same case folding, so instances can serve as hash keys. Expire and
 * init dates are copied in and out, while begin and end dates and the rent range are shared with
 * the caller.
 */
package com.kd.tenant.license;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * 模块授权信息
 */
@SuppressWarnings("rawtypes")
public class ModuleLicenseInfo implements Serializable {

    private String moduleAlias;//模块别名
    private int licenseNum;//模块的授权数量
    private String moduleName;//模块名称
    private Date expireDate;//过期日期
    private int duration;//使用期限
    private boolean trial;// 试用许可
    private boolean isLimitEdition;//是否受限版本
    private Date initDate;//许可的初始化日期
    private String licenseFileID;//模块所属的子许可ID
    /**
     * The element type is raw because it holds maps or strings, depending on which setSubModules
     * overload filled it.
     */
    private List<Object> subModules = new ArrayList<>();//子功能
    private String allModuleAndFunc;//所有的功能，包括模块和子功能。能够灵活
    private String controlPolicy;//当前模块的管控策略
    private String isvCode;
    private String productId;
    private String groupName; // 授权组名称
    /**
     * Stays 0 unless set.
     */
    private int groupId = 0;
    private Date beginDate;
    private Date endDate;
    private String countType;   // 授权数量校验维度
    private String deployType;  // 部署方式
    private String billingType; // 购买类型
    private List<Map<String, Object>> rentRange = new ArrayList<>(); // 租用范围

    public String getModuleAlias() {
        return moduleAlias;
    }

    public void setModuleAlias(String moduleAlias) {
        this.moduleAlias = moduleAlias;
    }

    public int getLicenseNum() {
        return licenseNum;
    }

    public void setLicenseNum(int licenseNum) {
        this.licenseNum = licenseNum;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public boolean isLimitEdition() {
        return isLimitEdition;
    }

    public void setLimitEdition(boolean isLimitEdition) {
        this.isLimitEdition = isLimitEdition;
    }

    /**
     * Returns a copy, so changes to the result do not reach this object.
     */
    public List getSubModules() {
        return new ArrayList<>(this.subModules);
    }

    /**
     * Appends rather than replaces, so repeated calls accumulate; a null argument is ignored.
     */
    public void setSubModules(List<Map<String, Object>> subModules) {
        if (Objects.isNull(subModules)) return;
        this.subModules.addAll(subModules);
    }

    /**
     * Follows the same appending rule, adding each string as one element.
     */
    public void setSubModules(String[] subModules) {
        if (Objects.isNull(subModules)) return;
        this.subModules.addAll(Arrays.asList(subModules));
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public Date getExpireDate() {
        // Clones in both directions so that callers cannot change the stored date through a shared
        // reference.
        return Objects.isNull(expireDate) ? null : (Date) expireDate.clone();
    }

    public void setExpireDate(Date expireDate) {
        // A null argument is ignored, so once the date is set it cannot be cleared this way.
        if(Objects.nonNull(expireDate)) this.expireDate = (Date) expireDate.clone();
    }

    public Date getInitDate() {
        return Objects.isNull(initDate) ? null : (Date) initDate.clone();
    }

    public void setInitDate(Date initDate) {
        // Follows the same rule as setExpireDate: null keeps the previous value.
        if(Objects.nonNull(initDate)) this.initDate = (Date) initDate.clone();
    }

    public void setTrial(boolean trial) {
        this.trial = trial;
    }

    public String getLicenseFileID() {
        return licenseFileID;
    }

    public void setLicenseFileID(String licenseFileID) {
        this.licenseFileID = licenseFileID;
    }

    public boolean isTrial() {
        return trial;
    }

    public String getAllModuleAndFunc() {
        return allModuleAndFunc;
    }

    public void setAllModuleAndFunc(String allModuleAndFunc) {
        this.allModuleAndFunc = allModuleAndFunc;
    }

    public String getControlPolicy() {
        return controlPolicy;
    }

    public void setControlPolicy(String controlPolicy) {
        this.controlPolicy = controlPolicy;
    }

    public String getIsvCode() {
        return isvCode;
    }

    public void setIsvCode(String isvCode) {
        this.isvCode = isvCode;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    /**
     * Stored without copying, unlike expireDate.
     */
    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getCountType() {
        return countType;
    }

    public void setCountType(String countType) {
        this.countType = countType;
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

    /**
     * Returns the live list, so callers' edits change this object.
     */
    public List<Map<String, Object>> getRentRange() {
        return rentRange;
    }

    public void setRentRange(List<Map<String, Object>> rentRange) {
        this.rentRange = rentRange;
    }

    /**
     * Other fields, such as dates and group data, do not affect equality.
     */
    @Override
    public boolean equals(Object object) {
        boolean equal = false;
        if (object instanceof ModuleLicenseInfo) {
            ModuleLicenseInfo other = (ModuleLicenseInfo) object;
            // e.g. moduleName "Sales" and "SALES" with equal counts, equal trial flags and null
            // licenseFileIDs are equal.
            if (equalsIgnoreCase(other.moduleName, moduleName) && other.licenseNum == licenseNum
                && other.trial == trial && equalsIgnoreCase(other.licenseFileID, licenseFileID)) {
                equal = true;
            }
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // Must stay in step with equals: a field added there has to be added here too, folded the
        // same way.
        return Objects.hash(hashIgnoreCase(moduleName), licenseNum, trial, hashIgnoreCase(licenseFileID));
    }

    // null-safe, case-insensitive comparison
    private static boolean equalsIgnoreCase(String left, String right) {
        // Two nulls are equal; a null and any string are not.
        return left == null ? right == null : left.equalsIgnoreCase(right);
    }

    // hash that agrees with equalsIgnoreCase: each character folded as it is compared there
    private static int hashIgnoreCase(String value) {
        // e.g. "ab" and "AB" both fold to 'a','b' and hash to 31*97+98 = 3105.
        return value == null ? 0 : value.codePoints()
            .reduce(0, (hash, c) -> 31 * hash + Character.toLowerCase(Character.toUpperCase(c)));
    }
}
