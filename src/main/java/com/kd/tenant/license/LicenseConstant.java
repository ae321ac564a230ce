/*
 * Shared license constants: product names used to tell products apart, a deployment key, a
 * resource bundle name, validity codes and default software names.
 */
package com.kd.tenant.license;

public class LicenseConstant {

  /**
   * 许可中产品名称 用于判断产品
   */
  public static final String EAS_PRODUCTNAME = "EAS";
  public static final String MBTS_PRODUCTNAME = "MBTS";
  public static final String GMiS_INDUSTR = "GMiS";
  public static final String EAS_DEPLOY = "eas.deploy";
  public static final String LICENSE_RESOURCE = "com.kingdee.eas.base.license.LicenseRs";

  /**
   * Numeric validity codes, where 0 means invalid and 1 means valid.
   */
  public static final int LICENSE_INVALID = 0;
  public static final int LICENSE_VALID = 1;
  public static final String SOFTWARE_DEFAULT = "kingdee eas nextcloud V1.0"; //默认产品
  public static final String SOFTWARE_PASS = "kingdee eas nextcloud paas V1.0"; //默认paas产品
  public static final String SOFTWARE_SASS = "kingdee eas nextcloud saas V1.0"; //默认产品
  public static final String SOFTWARE_GDF = "kingdee eas nextcloud gdf V1.0"; //默认产品
  public static final String SOFTWARE_AMDM = "kingdee eas nextcloud amdm V7.0"; //默认产品

}
