/*
 * Parses a KBC license envelope. The outer JSON is read into a string map, the RSA signature of
 * its license field is checked, and that field is Base64-decoded and AES-decrypted. The decrypted
 * JSON then fills the license fields. Verification and decryption each try the CLOKD keys first
 * and then the CSZKD keys. Groups become ModuleLicenseInfo lists keyed by sn. Each element of
 * productInfos becomes a LicenseKBCV2ChildImpl that reads from this parent, so the groups are
 * built before the children. A payload carrying the older productInfo field is not parsed further;
 * its text is only stored in app.
 */
package com.kd.tenant.license;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 解析KBC许可模型逻辑实现
 */
public class LicenseKBCV2Impl extends License {

	/**
	 * Built in the constructor from the secretKey value of the outer JSON. It holds one verifier
	 * and one decryptor per source.
	 */
	private LicenseKBCKey licenseKey;

	private final static String PARAM_SIGN = "sign";
	private final static String PARAM_LICENSE = "license";
	private final static String PARAM_SECRET_KEY = "secretKey";
	private final static String LABEL_CODE = "code";
	private final static String LABEL_TYPE = "type";
	private final static String LABEL_SCENE_TYPE = "sceneType";
	private final static String LABEL_PRODUCT_ID = "productId";
	private final static String LABEL_PRODUCT_VERSION = "productVersion";
	private final static String LABEL_PRODUCT_NAME = "productName";
	private final static String LABEL_LIC_CREATE_DATE = "licCreateDate";
	private final static String LABEL_CREATE_DATE = "createDate";
	private final static String LABEL_EXPIRE_DATE = "expireDate";
	private final static String LABEL_ISS_USER = "issuer";
	private final static String LABEL_NAME = "name";
	private final static String LABEL_VERSION = "version";
	private final static String LABEL_DEVICE_ID = "deviceId";
	private final static String LABEL_SHOW_WATERMARK = "showWaterMark";
	private final static String LABEL_PRODUCT_INFO = "productInfos";
	//解析1.0的版本新增兼容
	private final static String LABEL_KBC10_PRODUCT_INFO = "productInfo";
	private final static String LABEL_INSTANCE_ID = "instanceId";
	private final static String LABEL_GROUPS = "groups";
	private final static String LABEL_GROUP_SIMPLE_CODE = "simpleCode";
	private final static String LABEL_GROUP_NAME = "name";
	private final static String LABEL_GROUP_COUNT = "count";
	private final static String LABEL_GROUP_COUNT_TYPE = "countType";
	private final static String LABEL_GROUP_DEPLOY_TYPE="deployType";
	private final static String LABEL_GROUP_BILLING_TYPE = "billingType";
	private final static String LABEL_GROUP_RENT_RANGE = "rentRange";
	private final static String LABEL_GROUP_BEGIN_DATE = "beginDate";
	private final static String LABEL_GROUP_END_DATE = "endDate";
	private final static String LABEL_GROUP_SN = "sn";
	private final static String LABEL_GROUP_MODULES = "modules";
	private final static String LABEL_MARKET_LIC_TYPE="marketLicType";
	private final static String LABEL_EXTRA_DATA = "extraData";
	private final static String LABEL_REG_USERS = "regUsers";
	private final static String LABEL_TAG = "tag";
	private final static String LABEL_LIC_EXT_PROP = "licExtProp";
	private final static int KBC_TYPE_TMP = 0;
	/**
	 * Used as the type when the decrypted payload has no type field.
	 */
	private final static int KBC_TYPE_STD = 1;
	/**
	 * A group with this simpleCode, compared case-insensitively, is split into its modules, and
	 * each module is treated as a group of its own.
	 */
	private final static String SINGLE_MODEL_CODE ="singleModel";

	private final static Log LOGGER = LogFactory.getLog(LicenseKBCV2Impl.class);

	/**
	 * Parses the outer JSON at once and builds the key set from its secretKey value, so blank
	 * content fails at construction. Missing keys only surface when readLicense asks for them, and
	 * readLicense must be called afterwards to fill the fields.
	 */
	public LicenseKBCV2Impl(String content) throws Exception {
		this.content = content;
		this.moduleDetails = new ArrayList<>();
		this.source = "KBC";
		if (Objects.isNull(app)) {
			this.app = getAppFromContent();
		}
		licenseKey = new LicenseKBCKey(getLicenseLabelValue(PARAM_SECRET_KEY));
	}

	@Override
	public void readLicense() throws Exception {
		String data = getLicenseLabelValue(PARAM_LICENSE);
		// The signature is checked on the still-encrypted license text, before anything is
		// decrypted.
		this.verify(data, getLicenseLabelValue(PARAM_SIGN));
		JSONObject info = getDecryptedData(data);
		String productVersion= (String)info.getOrDefault(LABEL_PRODUCT_VERSION,DEFAULT_PRODUCT_VERSION);
		//KBC许可解析版本1.0的结构,此时重新装入app
		if (Objects.nonNull(info.get(LABEL_KBC10_PRODUCT_INFO))) {
			// The older layout keeps its productInfo text in app and returns early, leaving every
			// other field unset.
			this.app.put(LABEL_KBC10_PRODUCT_INFO,info.getString(LABEL_KBC10_PRODUCT_INFO));
			return;
		}
		this.version = productVersion;
		this.productVersion = productVersion;
		this.softwareName = info.getString(LABEL_PRODUCT_NAME);
		this.id = info.getString(LABEL_CODE);
		// A missing type defaults to KBC_TYPE_STD, which is 1.
		this.type = Objects.isNull(info.get(LABEL_TYPE)) ? KBC_TYPE_STD
				: info.getInteger(LABEL_TYPE);
		this.productInstanceID = info.getString(LABEL_INSTANCE_ID);
		this.productID = info.getString(LABEL_PRODUCT_ID);
		this.licCreateDate = info.getDate(LABEL_LIC_CREATE_DATE);
		this.createDate = info.getDate(LABEL_CREATE_DATE);
		this.expireDate = info.getDate(LABEL_EXPIRE_DATE);
		this.softwareCode = info.getString(LABEL_DEVICE_ID);
		this.trial = false;
		this.sceneType = info.getString(LABEL_SCENE_TYPE);
		this.industry = LICENSE_INDUSTRY_STANDARD;
		this.showWatermark = info.getBooleanValue(LABEL_SHOW_WATERMARK);
		this.marketLicType = info.getString(LABEL_MARKET_LIC_TYPE);
		// The issuer object supplies issuser and a version suffix for source. For example, an
		// issuer version "2" turns source "KBC" into "KBC_2".
		JSONObject issInfo = info.getJSONObject(LABEL_ISS_USER);
		this.issuser = issInfo.getString(LABEL_NAME);
		this.source += "_" + issInfo.getString(LABEL_VERSION);
		JSONObject extra = info.getJSONObject(LABEL_EXTRA_DATA);
		if (Objects.nonNull(extra)) {
			this.regUsers = extra.getString(LABEL_REG_USERS);
			this.tag = extra.getString(LABEL_TAG);
			JSONArray propList = extra.getJSONArray(LABEL_LIC_EXT_PROP);
			if (Objects.nonNull(propList) && !propList.isEmpty()) {
				for (Object o : propList) {
					JSONObject prop = (JSONObject) o;
					// Entries are added to licExtProp rather than replacing it, and each entry is
					// the property object's backing map.
					this.licExtProp.add(prop.getInnerMap());
				}
			}
		}

		// Must run before the children are created, because each child reads its module details
		// from groupsMap.
		String groups = info.getString(LABEL_GROUPS);
		this.groupsMap = getGroupsMap(groups);

		String productInfo = info.getString(LABEL_PRODUCT_INFO);
		if (StringUtils.isEmpty(productInfo)) {
			return;
		}
		JSONArray productInfoList = JSONArray.parseArray(productInfo);
		if (Objects.isNull(productInfoList)) {
			return;
		}
		// Each element is passed to the child as JSON text, read at once, and then added to
		// children in list order.
		for (Object o : productInfoList) {
			License child = new LicenseKBCV2ChildImpl(o.toString(), this);
			child.readLicense();
			this.children.add(child);
		}
	}

	@Override
	protected String getLicenseLabelValue(String labelKey) {
		return this.app.get(labelKey);
	}

	/**
	 * Every value of the outer JSON is cast to JsonString, so the envelope must hold only string
	 * values such as license, sign and secretKey; a non-string value throws ClassCastException.
	 */
	private Map<String, String> getAppFromContent() throws Exception {
		Map<String, String> app = new HashMap<>();
		if (StringUtils.isEmpty(this.content)) {
			throw new Exception(ResManager.loadKDString("许可文件内容获取失败。","LicenseKBCV2Impl_0","bos-mc-license", new Object[0]));
		}
		JsonReader reader = Json.createReader(new StringReader(this.content));
		JsonObject res = reader.readObject();
		for (Map.Entry<String, JsonValue> entry : res.entrySet()) {
			Object value = ((JsonString) entry.getValue()).getString();
			app.put(entry.getKey(), Objects.isNull(value) ? "" : String.valueOf(value));
		}

		return app;
	}

	/**
	 * Tries the CLOKD verifier, then the CSZKD one, and accepts the signature if either matches. A
	 * source with no key throws from getRsa4sign instead of moving on to the next source.
	 */
	private void verify(String data, String sign) throws Exception {
		if (StringUtils.isEmpty(sign)) {
			throw new Exception(ResManager.loadKDString("签名字段为空。","LicenseKBCV2Impl_1","bos-mc-license", new Object[0]));
		}
		boolean rs = licenseKey.getRsa4sign("CLOKD").verify(data, sign);

		if (!rs) {
			rs = licenseKey.getRsa4sign("CSZKD").verify(data, sign);
		}
		if (!rs) {
			throw new Exception(ResManager.loadKDString("KBC许可验签失败。","LicenseKBCV2Impl_2","bos-mc-license", new Object[0]));
		}
	}

	/**
	 * An empty result from the CLOKD key counts as a failed decryption and triggers a retry with
	 * the CSZKD key; an empty result from both throws. Decrypted bytes that parse to null give an
	 * empty object, so readLicense then finds no fields.
	 */
	private JSONObject getDecryptedData(String data) throws Exception {
		if (StringUtils.isEmpty(data)) {
			throw new Exception(ResManager.loadKDString("许可密文为空。","LicenseKBCV2Impl_3","bos-mc-license", new Object[0]));
		}

		byte[] sourceData = Base64.getDecoder().decode(data.getBytes(StandardCharsets.UTF_8));
		byte[] rs =licenseKey.getAes("CLOKD").decrypt(sourceData);
		if(rs.length==0) {
			LOGGER.warn("Using KBC-UAT SecretKey...");
			rs =licenseKey.getAes("CSZKD").decrypt(sourceData);
		}

		if(rs.length==0) {
			throw new Exception(ResManager.loadKDString("AES解密失败。","LicenseKBCV2Impl_6","bos-mc-license", new Object[0]));
		}

		JSONObject json=JSONObject.parseObject(rs, JSONObject.class);
		if (Objects.isNull(json))  {
			LOGGER.warn("AES decrypt return empty");
			json = new JSONObject();
		}
		rs= new byte[0];
		return json;
	}

	/**
	 * Returns null for empty input. The first pass flattens the groups: a singleModel group
	 * contributes each of its modules, each given the group's rentRange, and other groups pass
	 * through unchanged. The second pass builds one ModuleLicenseInfo per entry, using its
	 * simpleCode as both name and alias. Entries are collected in a list under their sn, so
	 * several groups that share an sn stay together in input order.
	 */
	private Map<String, List<ModuleLicenseInfo>> getGroupsMap(String groupsJson) {
		if (StringUtils.isEmpty(groupsJson)) {
			return null;
		}
		JSONArray groupData = JSONArray.parseArray(groupsJson);
		JSONArray groups = new JSONArray();
		for (Object o : groupData) {
			JSONObject g = (JSONObject) o;
			String code = g.getString(LABEL_GROUP_SIMPLE_CODE);
			//单Model版本拆解单Model组
			if(SINGLE_MODEL_CODE.equalsIgnoreCase(code)){
				Object range = g.get(LABEL_GROUP_RENT_RANGE);
				JSONArray modules =g.getJSONArray(LABEL_GROUP_MODULES);
				for(Object mo:modules){
					JSONObject module = (JSONObject)mo;
					module.put(LABEL_GROUP_RENT_RANGE,range);
					groups.add(module);
				}
			}else{
				groups.add(o);
			}
		}

		Map<String, List<ModuleLicenseInfo>> rs = new HashMap<>();
		for (Object obj : groups) {
			JSONObject group = (JSONObject) obj;
			String sn = group.getString(LABEL_GROUP_SN);
			ModuleLicenseInfo re = new ModuleLicenseInfo();
			String groupNumber = group.getString(LABEL_GROUP_SIMPLE_CODE);
			re.setModuleName(groupNumber);
			re.setModuleAlias(groupNumber);
			re.setGroupName(group.getString(LABEL_GROUP_NAME));
			re.setLicenseNum(group.getIntValue(LABEL_GROUP_COUNT));
			re.setCountType(group.getString(LABEL_GROUP_COUNT_TYPE));
			re.setDeployType(group.getString(LABEL_GROUP_DEPLOY_TYPE));
			re.setBillingType(group.getString(LABEL_GROUP_BILLING_TYPE));
			re.setProductId(group.getString(LABEL_PRODUCT_ID));
			// The group dates default to the license's createDate and expireDate, which
			// readLicense sets before calling this method.
			Date beginDate = this.createDate;
			if (Objects.nonNull(group.get(LABEL_GROUP_BEGIN_DATE))) {
				beginDate = group.getDate(LABEL_GROUP_BEGIN_DATE);
			}
			Date endDate = this.expireDate;
			if (Objects.nonNull(group.get(LABEL_GROUP_END_DATE))) {
				endDate = group.getDate(LABEL_GROUP_END_DATE);
			}
			//解析租用期数据
			JSONArray rentRanges = group.getJSONArray(LABEL_GROUP_RENT_RANGE);
			// Each rent range can only widen the window. A range beginning before the current
			// beginDate moves beginDate back to it, and a range ending after endDate pushes
			// endDate out to that end.
			for (Object o : rentRanges) {
				JSONObject rentRange = (JSONObject) o;
				re.getRentRange().add(rentRange.getInnerMap());
				Date rentBeginDate = rentRange.getDate(LABEL_GROUP_BEGIN_DATE);
				if (rentBeginDate.before(beginDate)) {
					beginDate = rentBeginDate;
				}
				Date rentEndDate = rentRange.getDate(LABEL_GROUP_END_DATE);
				if (rentEndDate.after(endDate)) {
					endDate = rentEndDate;
				}
			}
			re.setBeginDate(beginDate);
			re.setEndDate(endDate);
			re.setSubModules(getModules(group.getString(LABEL_GROUP_MODULES)));
			List<ModuleLicenseInfo> infoList = rs.get(sn);
			if (Objects.isNull(infoList)) {
				infoList = new ArrayList<>();
				rs.put(sn, infoList);
			}
			infoList.add(re);
		}

		return rs;
	}

	/**
	 * Returns an empty list for blank input. Each module object is kept as its backing map, not
	 * copied.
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
