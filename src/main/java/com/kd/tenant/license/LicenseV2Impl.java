/*
 * Parses a JSON license text into a flat label map, verifies its RSA signature, decrypts its
 * AES-encrypted data block and copies the result into the fields inherited from License. The
 * constructor only builds the label map and takes the shared LicenseV2Key; readLicense does the
 * work and must be called before those fields are used. Both signature checking and decryption go
 * through the shared key, which readLicense re-initialises for each source and key name it tries.
 * As a result, the AES key used to decrypt is the one paired with the signature key that
 * succeeded.
 */
package com.kd.tenant.license;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

import org.apache.commons.codec.binary.Base64;

/**
 * V2 version of {@link License}. Its labels are various.
 *
 */
public class LicenseV2Impl extends License {

    /**
     * Shared singleton whose keys are replaced on every init call in readLicense.
     */
    private LicenseV2Key licenseKey;

    private static final String PARAM_PRODUCT_ID = "productId";
    /**
     * The key text is kept as written because it must match the label name in the license file.
     */
    private static final String PARAM_PRODUCT_VERSION = "produceVersion";
    private static final String PARAM_DATA = "data";
    private static final String PARAM_SIGN = "sign";
    private static final String PARAM_SOFTWARE_NAME = "licenseName";
    private static final String PARAM_VERSION = "productVersion";
    private static final String LABEL_CREATE_DATE = "createDate";
    private static final String LABEL_EXPIRE_DATE = "expireDate";
    private static final String LABEL_RENT_END_DATE = "rentEndDate";
    private static final String LABEL_SERVICE_END_DATE = "serviceEndDate";
    private static final String LABEL_ISS_USER = "issuer";
    private static final String LABEL_DEVICE_ID = "deviceId";
    private static final String LABEL_PRODUCT_ID = "productId";
    private static final String LABEL_TYPE = "type";
    private static final String LABEL_INSTANCE_ID = "instanceId";
    private static final String LABEL_SN = "sn";
    private static final String LABEL_CODE = "code";
    private static final String LABEL_EXTRA_DATA = "extraData";
    private static final String LABEL_GROUPS = "groups";
    private static final String LABEL_REG_USERS = "regUsers";
    private static final String LABEL_COUNT = "count";
    private static final String LABEL_NAME = "name";
    private static final String LABEL_SIMPLE_CODE = "simpleCode";
    private static final String LABEL_MODULES = "modules";
    private static final String LABEL_ISV_CODE = "isvCode";
    /**
     * Type used when the decrypted data has no type entry.
     */
    private static final int TYPE_STD = 0;
    private static final String CHARSET_GBK = "GBK";
    private static final Log LOGGER = LogFactory.getLog(LicenseV2Impl.class);

    public LicenseV2Impl(String content) throws LicenseFileErrorException {
        this.content = content;
        moduleDetails = new ArrayList<>();
        modulePackageMap = new ArrayList<>();
        validModuleLicenses = new ArrayList<>();
        subSystemModuleMap = new HashMap<>();
        validateStatus = 0;
        source = LicenseType.ICRM.toString();
        // The label map is built only when the inherited app field is still unset; empty or
        // unparsable content raises LicenseFileErrorException here, before any signature work.
        if (Objects.isNull(app)) this.app = getAppFromContent();
        // This license-name label selects the key name used for the first verify attempt in
        // readLicense.
        softwareName = app.getOrDefault(PARAM_SOFTWARE_NAME, "kingdee eas nextcloud V1.0");
        licenseKey = LicenseV2Key.getInstance();
    }

    @Override
    public void readLicense() throws Exception {
        // 从app中读取data字段
        String data = this.getLicenseLabelValue(PARAM_DATA);
        // The signed text is the data label followed by the productId and produceVersion labels,
        // in that order; string concatenation appends an absent label as the text null.
        String data4verify = data + this.getLicenseLabelValue(PARAM_PRODUCT_ID) +
            this.getLicenseLabelValue(PARAM_PRODUCT_VERSION);

        boolean signVerified = false;

        // Each source gets two tries: first with keys named by the license name, then with the
        // default Gpaas key name. The loop stops at the first success, which leaves licenseKey set
        // to the pair that verified.
        for (String licenseSource : LICENSE_SOURCES) {
            // 使用自己的公钥验证
            licenseKey.init(licenseSource, softwareName);
            signVerified = this.getVerifiedResult(data4verify, this.getLicenseLabelValue(PARAM_SIGN));
            if (signVerified) break;
            // 如果没有使用自己的公钥验证成功，再使用默认的公钥验证一次
            licenseKey.init(licenseSource, LicenseKeyFactory.getGpaasEncryptKey());
            signVerified = this.getVerifiedResult(data4verify, this.getLicenseLabelValue(PARAM_SIGN));
            if (signVerified) break;
        }
        // Reached only when every source and key name has failed.
        if (!signVerified)
            throw new Exception(ResManager.loadKDString("RSA验签失败", "LicenseV2Impl_0", "bos-mc-license"));
        // 解密data
        JSONObject info = this.getDecryptedData(data);
        // A decrypted block that parses to null ends reading with no fields set and no error.
        if (Objects.isNull(info)) return;

        String productVersion = this.getLicenseLabelValue(PARAM_VERSION);
        // The product version falls back to the default when its label is empty; the software name
        // tries the licenseName label, then the decrypted productId, then the default.
        if (StringUtils.isEmpty(productVersion)) productVersion = DEFAULT_PRODUCT_VERSION;
        String softwareName = this.getLicenseLabelValue(PARAM_SOFTWARE_NAME);
        if (StringUtils.isEmpty(softwareName)) softwareName = info.getString(LABEL_PRODUCT_ID);
        if (StringUtils.isEmpty(softwareName)) softwareName = DEFAULT_SOFTWARE_NAME;

        String sn = info.getString(LABEL_SN);
        // The serial number falls back to the code entry when sn is absent or empty.
        if (StringUtils.isEmpty(sn)) sn = info.getString(LABEL_CODE);

        this.id = sn;
        this.version = productVersion;
        this.productVersion = productVersion;
        this.softwareName = softwareName;
        this.productTag = softwareName;
        this.productInstanceID = info.getString(LABEL_INSTANCE_ID);
        this.createDate = info.getDate(LABEL_CREATE_DATE);
        this.expireDate = info.getDate(LABEL_EXPIRE_DATE);
        this.serviceDate = info.getDate(LABEL_SERVICE_END_DATE);
        this.rentEndDate = info.getDate(LABEL_RENT_END_DATE);
        this.softwareCode = info.getString(LABEL_DEVICE_ID);
        this.userInfo = info.getString(LABEL_DEVICE_ID);
        this.issuser = info.getString(LABEL_ISS_USER);

        // An absent type means the standard type, 0.
        this.type = Objects.isNull(info.get(LABEL_TYPE)) ? TYPE_STD : info.getInteger(LABEL_TYPE);
        String groups = info.getString(LABEL_GROUPS);
        // Both values are derived from the same groups text. Module dates come from createDate and
        // expireDate, so these calls must stay after those fields are set above.
        this.licenseType = this.getLicenseType(groups);
        this.moduleDetails = this.getModuleDetails(groups);
        JSONObject extra = info.getJSONObject(LABEL_EXTRA_DATA);
        // Registered users are read only when extraData is present.
        if (Objects.nonNull(extra)) this.regUsers = this.getDecryptedRegUsers(extra.getString(LABEL_REG_USERS));

        // The license lists itself among its own children.
        this.children.add(this);
    }

    @Override
    protected String getLicenseLabelValue(String labelKey) {
        return app.get(labelKey);
    }

    /**
     * Flattens the top-level JSON object into string values: null becomes an empty string and
     * other values become their String.valueOf text, so a nested object is kept as text. Any
     * failure, including empty content, is wrapped as INVALID_LICENSE.
     */
    private Map<String, String> getAppFromContent() throws LicenseFileErrorException {
        Map<String, String> app = new HashMap<>();
        try {
            if (StringUtils.isEmpty(content))
                throw new Exception(ResManager.loadKDString("许可文件内容获取失败。", "LicenseV2Impl_1", "bos-mc-license"));
            JSONObject res = JSONObject.parseObject(content);
            for(Map.Entry<String, Object> entry : res.entrySet()){
                Object value = entry.getValue();
                app.put(entry.getKey(), Objects.isNull(value) ? "" : String.valueOf(value));
            }
            return app;
        } catch (Exception e) {
            throw new LicenseFileErrorException(LicenseFileErrorException.INVALID_LICENSE, e);
        }
    }

    private boolean getVerifiedResult(String data, String sign) throws Exception {
        // An empty signature throws rather than returning false, so readLicense stops at once
        // instead of trying the remaining sources.
        if (StringUtils.isEmpty(sign)) throw new Exception(ResManager.loadKDString("签名字段为空", "LicenseV2Impl_2", "bos-mc-license"));
        return licenseKey.getRsa4sign().verify(data, sign);
    }

    private JSONObject getDecryptedData(String data) throws Exception {
        if (StringUtils.isEmpty(data)) throw new Exception(ResManager.loadKDString("密文为空", "LicenseV2Impl_3", "bos-mc-license"));
        // The ciphertext is passed to the AES key as UTF-8 bytes, and an empty result counts as a
        // failed decrypt.
        byte[] decryptedData = licenseKey.getAes().decrypt(data.getBytes(StandardCharsets.UTF_8));
        if (decryptedData.length == 0) throw new Exception(ResManager.loadKDString("AES解密失败", "LicenseV2Impl_4", "bos-mc-license"));
        return JSONObject.parseObject(decryptedData, JSONObject.class);
    }

    private String getDecryptedRegUsers(String regUsers) throws Exception {
        if (StringUtils.isEmpty(regUsers)) return null;
        // The base64 value decodes to bytes that are read as GBK text.
        return new String(new Base64().decode(regUsers.getBytes(Charset.defaultCharset())), CHARSET_GBK);
    }

    /**
     * Builds one entry per group as code,code,count,0,0, joined by semicolons; e.g. groups A with
     * count 5 and B with count 2 give "A,A,5,0,0;B,B,2,0,0". Each element must be a JSON object,
     * and empty input gives null.
     */
    private String getLicenseType(String groupsJson){
        if (StringUtils.isEmpty(groupsJson)) return null;
        JSONArray groups = JSONArray.parseArray(groupsJson);
        List<String> res = new ArrayList<>(groups.size());
        for(Object obj : groups){
            JSONObject group = (JSONObject) obj;
            String code = (String) group.get(LABEL_SIMPLE_CODE);
            res.add(String.format("%s,%s,%s,%s,%s", code, code, group.get(LABEL_COUNT), 0, 0));
        }
        return String.join(";", res);
    }

    /**
     * Builds one ModuleLicenseInfo per group. The simple code serves as both module name and
     * alias, a missing count gives 0, and the dates are the license's create and expire dates.
     * Empty input gives null.
     */
    private List<ModuleLicenseInfo> getModuleDetails(String groupsJson){
        if (StringUtils.isEmpty(groupsJson)) return null;
        JSONArray groups = JSONArray.parseArray(groupsJson);
        List<ModuleLicenseInfo> res = new ArrayList<>();
        for(Object obj : groups){
            JSONObject group = (JSONObject) obj;
            ModuleLicenseInfo re = new ModuleLicenseInfo();
            String groupNumber = group.getString(LABEL_SIMPLE_CODE);
            re.setModuleName(groupNumber);
            re.setModuleAlias(groupNumber);
            re.setGroupName(group.getString(LABEL_NAME));
            re.setLicenseNum(group.getIntValue(LABEL_COUNT));
            re.setBeginDate(this.getCreateDate());
            re.setEndDate(this.getExpireDate());
            re.setSubModules(this.getModules(group.getString(LABEL_MODULES)));
            res.add(re);
        }
        return res;
    }

    /**
     * Unlike the two methods above, empty input gives an empty list. Each module becomes a map
     * with isvCode, productId, name and simpleCode keys, and any of those values may be null.
     */
    private List<Map<String, Object>> getModules(String modules){
        List<Map<String, Object>> res = new ArrayList<>();
        if (StringUtils.isEmpty(modules)) return res;
        for(Object obj : JSONArray.parseArray(modules)){
            JSONObject module = (JSONObject) obj;
            Map<String, Object> re = new HashMap<>();
            re.put(LABEL_ISV_CODE, module.get(LABEL_ISV_CODE));
            re.put(LABEL_PRODUCT_ID, module.get(LABEL_PRODUCT_ID));
            re.put(LABEL_NAME, module.get(LABEL_NAME));
            re.put(LABEL_SIMPLE_CODE, module.get(LABEL_SIMPLE_CODE));
            res.add(re);
        }
        return res;
    }
}
