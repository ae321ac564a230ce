/*
 * Builds the signature verifiers and AES decryptors that a KBC license needs, one per license
 * source, from key material that LicenseKeyHelper's factory returns for the given secret key. The
 * constructor fills both maps for the sources CLOKD and CSZKD at the start. A source whose key
 * comes back empty is left out of the map, and the getters then throw a localized parse error for
 * it.
 */
package com.kd.tenant.license;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;

public class LicenseKBCKey {


	protected Map<String, AESCryptoAlgorithmKBC> aesMap = new HashMap<>();
	protected Map<String, MD5WithRSAAlgorithm> rsa4signMap = new HashMap<>();

	private String secretKey;
	
	
	public LicenseKBCKey(String secretKey) {
		this.secretKey = secretKey;
		setRsa4sign("CLOKD");
		setRsa4sign("CSZKD");
		setAes("CLOKD");
		setAes("CSZKD");
	}

	LicenseType getLicenseType() {
		return LicenseType.KBC;
	}
	
	private void setRsa4sign(String ls) {
		// Uses the key factory for getLicenseType(), so both setters read the KBC key tables.
		String signKey = LicenseKeyHelper.getKeyFactory(getLicenseType()).getSign(ls,secretKey);
		if (StringUtils.isNotEmpty(signKey)) {
			rsa4signMap.put(ls, new MD5WithRSAAlgorithm(signKey));
		}
	}
	
	private void setAes(String ls) {
		String decryptKey = LicenseKeyHelper.getKeyFactory(getLicenseType()).getDec(ls,secretKey);
		if (StringUtils.isNotEmpty(decryptKey)) {
			aesMap.put(ls,new AESCryptoAlgorithmKBC(decryptKey));
		}
	}

	/**
	 * Throws rather than returning null, so callers can chain verify() directly. A missing entry
	 * means setRsa4sign found no key for that source.
	 */
	MD5WithRSAAlgorithm getRsa4sign(String ls) throws Exception {
		MD5WithRSAAlgorithm rsa=rsa4signMap.get(ls);
		if (Objects.isNull(rsa)) {
			throw new Exception(ResManager.loadKDString("该许可无法解析，请联系管理员。","LicenseKBCKey_0","bos-mc-license", new Object[0]));
		}
		return rsa;
	}

	AESCryptoAlgorithmKBC getAes(String ls) throws Exception {
		AESCryptoAlgorithmKBC aes=aesMap.get(ls);
		if (Objects.isNull(aes)) {
			throw new Exception(ResManager.loadKDString("该许可无法解析，请联系管理员。","LicenseKBCKey_0","bos-mc-license", new Object[0]));
		}
		return aes;
	}


}
