/*
 * Reads a license stored as a hex string of AES-encrypted JSON. The constructor sets defaults and
 * initialises the shared LicenseCacheKey. getDecryptedData converts the hex to bytes, decrypts
 * them with the key's algorithm and parses either one JSON object or an array of them. readLicense
 * then copies the first entry's labels into the License fields and builds the module groups,
 * merged by group code or, for ids containing DEV, one group per element. When the entry has no
 * productInstanceId, getProductCode derives one from the tenant id and software name.
 */
package com.kd.tenant.license;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class LicenseCacheImpl extends License {

  private LicenseCacheKey licenseKey;
  private static final String LABEL_TENANT_ID = "tenantId";
  private static final String LABEL_PRODUCT_NAME = "productName";
  private static final String LABEL_PRODUCT_INSTANCE_ID = "productInstanceId";
  private static final String LABEL_CONTROL_POLICY = "controlPolicy";
  private static final String LABEL_PRODUCT_SN = "productSn";
  private static final String LABEL_PRODUCT_VERSION = "productVersion";
  private static final String LABEL_VERSION = "version";
  private static final String LABEL_START_DATE = "startDate";   //租期开始日期
  private static final String LABEL_EXPIRED_DATE = "expireDate";   //有效截至日期
  private static final String LABEL_CREATE_DATE = "createDate";   //生效开始日期
  private static final String LABEL_MODULES = "modules";
  private static final String LABEL_END_DATE = "endDate";   //租期结束日
  private static final String LABEL_REG_USERS = "regUsers";   //注册用户
  private static final String LABEL_TYPE = "type";

  private static final String LABEL_CELL_NUMBER = "cellNumber";
  private static final String LABEL_VALUE = "value";

  private static final String LABEL_GROUP_CODE = "groupCode";
  private static final String LABEL_MODULE_CODE = "moduleCode";
  private static final String LABEL_PRODUCT_ID = "productId";
  private static final String LABEL_SIMPLE_CODE = "simpleCode";
  private static final String LABEL_NAME = "name";

  /**
   * Value of a standard type. readLicense also uses it when the type label is absent.
   */
  private static final int TYPE_STD = 0;
  /**
   * Marker written into regUsers for any non-standard type.
   */
  private static final String SIGN_TMP = "MCTEMPORARYLICENSE";

  private static final Log LOGGER = LogFactory.getLog(LicenseCacheImpl.class);

  /**
   * Sets the ICRM source, so getRealType maps type 0 to 1 and any other type to 2. It also
   * re-initialises the process-wide key singleton, which replaces its algorithm object on every
   * construction.
   */
  public LicenseCacheImpl(String content) {
    this.content = content;
    moduleDetails = new ArrayList<>();
    modulePackageMap = new ArrayList<>();
    validModuleLicenses = new ArrayList<>();
    subSystemModuleMap = new HashMap<>();
    validateStatus = 0;
    source = FILE_SOURCE_ICRM;

    this.licenseKey = LicenseCacheKey.getInstance();
    //api初始化秘钥
    licenseKey.init();
  }

  @Override
  public void readLicense() throws Exception {
    // Only the first decrypted entry is read, even when the content holds an array.
    JSONObject info = this.getDecryptedData().get(0);
    if (info == null) {
      return;
    }
    this.id = info.getString(LABEL_PRODUCT_SN);
    this.tenantId = info.getString(LABEL_TENANT_ID);
    this.version = info.getString(LABEL_VERSION);
    this.productVersion = info.getString(LABEL_PRODUCT_VERSION);
    this.createDate = info.getDate(LABEL_CREATE_DATE);
    this.expireDate = info.getDate(LABEL_EXPIRED_DATE);
    this.serviceDate = info.getDate(LABEL_START_DATE);
    this.rentEndDate = info.getDate(LABEL_END_DATE);
    this.softwareName = info.getString(LABEL_PRODUCT_NAME);
    this.controlPolicy = info.getString(LABEL_CONTROL_POLICY);
    this.regUsers = info.getString(LABEL_REG_USERS);
    this.productTag = this.softwareName;
    // A missing type counts as standard. Any other value replaces the regUsers just read with
    // SIGN_TMP.
    this.type = Objects.isNull(info.get(LABEL_TYPE)) ? TYPE_STD : info.getInteger(LABEL_TYPE);
    if (TYPE_STD != this.type) {
      this.regUsers = SIGN_TMP;
    }
    String productCode = info.getString(LABEL_PRODUCT_INSTANCE_ID);
    // Fallback used when the entry carries no product instance id.
    if(StringUtils.isEmpty(productCode)){
      productCode = getProductCode();
    }
    this.productInstanceID = productCode;

    String groups = info.getString(LABEL_MODULES);
    // Must run after id, createDate and expireDate are set, because module parsing checks id for
    // DEV and copies those dates into each group.
    this.moduleDetails = getModuleDetails(groups);

    // Registers the instance as its own single child.
    children.add(this);
  }

  @Override
  protected String getLicenseLabelValue(String labelKey) {
    return this.app.get(labelKey);
  }


  /**
   * @return 解密后的所有条目
   * @throws Exception Exception
   */
  public List<JSONObject> getDecryptedData() throws Exception {
    // 对于分布式缓存，采用了AES解密的方式
    if (StringUtils.isEmpty(this.content)) {
      throw new Exception(ResManager.loadKDString("许可文件内容为空", "LicenseCacheImpl_0", "bos-mc-license"));
    }
    // 十六进制字符串转换成byte数组
    int length = this.content.length();
    // Two hex characters make one byte. With an odd length the last character is dropped, and a
    // non-hex character makes parseInt throw NumberFormatException. For example, "4f" gives
    // 4*16+15 = 79, and "ff" gives 255, which the cast stores as -1.
    byte[] byteResult = new byte[length / 2];
    for (int i = 0; i < length / 2; i++) {
      int high = Integer.parseInt(this.content.substring(i * 2, i * 2 + 1), 16);
      int low = Integer.parseInt(this.content.substring(i * 2 + 1, i * 2 + 2), 16);
      byteResult[i] = (byte) (high * 16 + low);
    }

    // The algorithm comes from the singleton set up in the constructor. A null or empty result,
    // which AESCryptoAlgorithmCache returns on failure, is turned into an exception.
    byte[] decryptedData = this.licenseKey.getAes().decrypt(byteResult);
    if (Objects.isNull(decryptedData) || decryptedData.length == 0) {
      throw new Exception(ResManager.loadKDString("AES解密失败", "LicenseCacheImpl_1", "bos-mc-license"));
    }

    List<JSONObject> rs = new ArrayList<JSONObject>();
    try {
      // Tries the plaintext as a JSON array first and falls back to a single object, so the result
      // is a list in both cases.
      rs.addAll((Collection) JSONArray.parseObject(decryptedData, JSONArray.class));
    } catch (Exception e) {
      rs.add(JSONObject.parseObject(decryptedData,JSONObject.class));
    }
    return rs;
  }

  /**
   * Returns null for empty input. Otherwise a first pass collects module codes under each
   * non-empty group code. A second pass emits one ModuleLicenseInfo per distinct group code,
   * taking cellNumber and value from its first occurrence (missing numbers read as 0). For
   * example, two elements with groupCode A, moduleCodes m1 and m2, and values 5 and 9 give one
   * group A with licenseNum 5 and sub-modules m1 and m2, each with an empty name and productId.
   */
  private List<ModuleLicenseInfo> getModuleDetails(String groups) {
    if (StringUtils.isEmpty(groups)) {
      return null;
    }
    JSONArray group = JSONArray.parseArray(groups);
    if (this.id.contains("DEV")) {
      return getDevModuleDetails(group);
    }
    Map<String, List<String>> subModuleMap = new HashMap<>();
    for (Object json : group) {
      JSONObject obj = (JSONObject) json;
      String groupCode = obj.getString(LABEL_GROUP_CODE);
      if (StringUtils.isEmpty(groupCode)) {
        continue;
      }
      if (Objects.isNull(subModuleMap.get(groupCode))) {
        subModuleMap.put(groupCode, new ArrayList<>());
      }
      String moduleCode = obj.getString(LABEL_MODULE_CODE);
      if (StringUtils.isEmpty(moduleCode)) {
        continue;
      }
      subModuleMap.get(groupCode).add(moduleCode);
    }

    List<String> groupCodes = new ArrayList<>(group.size());
    List<ModuleLicenseInfo> res = new ArrayList<>(group.size());
    for (Object json : group) {
      JSONObject obj = (JSONObject) json;
      String groupCode = obj.getString(LABEL_GROUP_CODE);
      // Elements without a group code are not skipped in this pass. The first of them yields a
      // group with that null or empty name and no sub-modules, because the first pass stored no
      // list for it.
      if (groupCodes.contains(groupCode)) {
        continue;
      }

      ModuleLicenseInfo re = new ModuleLicenseInfo();
      re.setModuleName(groupCode);
      re.setGroupId(obj.getIntValue(LABEL_CELL_NUMBER));
      re.setLicenseNum(obj.getIntValue(LABEL_VALUE));
      re.setBeginDate(this.getCreateDate());
      re.setEndDate(this.getExpireDate());

      List<String> subModuleCodes = subModuleMap.get(groupCode);
      if (Objects.nonNull(subModuleCodes)) {
        List<Map<String, Object>> subModules = new ArrayList<>(subModuleCodes.size());
        for (String simpleCode : subModuleCodes) {
          Map<String, Object> subModule = new HashMap<>();
          subModule.put(LABEL_SIMPLE_CODE, simpleCode);
          subModule.put(LABEL_NAME, StringUtils.getEmpty());
          subModule.put(LABEL_PRODUCT_ID, StringUtils.getEmpty());
          subModules.add(subModule);
        }
        re.setSubModules(subModules);
      }
      res.add(re);
      groupCodes.add(groupCode);
    }
    return res;
  }

  // 开发授权的模块明细
  private List<ModuleLicenseInfo> getDevModuleDetails(JSONArray group) {
    // No merging here: each element becomes its own group, and the maps in its nested modules
    // array become its sub-modules.
    List<ModuleLicenseInfo> res = new ArrayList<>(group.size());
    for (Object json : group) {
      JSONObject obj = (JSONObject) json;
      String groupCode = obj.getString(LABEL_GROUP_CODE);

      ModuleLicenseInfo re = new ModuleLicenseInfo();
      re.setModuleName(groupCode);
      re.setGroupId(obj.getIntValue(LABEL_CELL_NUMBER));
      re.setLicenseNum(obj.getIntValue(LABEL_VALUE));
      re.setBeginDate(this.getCreateDate());
      re.setEndDate(this.getExpireDate());

      JSONArray subModules = obj.getJSONArray(LABEL_MODULES);
      List<Map<String, Object>> subs = new ArrayList<>(subModules.size());
      for (Object o : subModules) {
        subs.add(((JSONObject) o).getInnerMap());
      }
      re.setSubModules(subs);
      res.add(re);
    }
    return res;
  }


  /**
   * Builds "MC" plus the last 30 Base64 characters of tenantId + softwareName, encoded in the
   * default charset. A null part concatenates as the text null. The encoded text must have at
   * least 30 characters, which needs at least 22 input bytes. For example, 24 bytes encode to 32
   * characters, giving a 32-character code.
   */
  private String getProductCode() {
    String salt = this.tenantId + this.softwareName;
    String encodedText = Base64.getEncoder().encodeToString(salt.getBytes(Charset.defaultCharset()));
    return "MC" + encodedText.substring(encodedText.length() - 30);
  }


}
