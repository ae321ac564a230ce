/*
 * Verifies MD5withRSA signatures against a base64-encoded X.509 RSA public key. The key text comes
 * either from a system parameter or from the ICRM key factory.
 */
package com.kd.tenant.license;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import kd.bos.mc.common.utils.SystemParam;

import org.apache.commons.codec.binary.Base64;

/**
 * Used for signature verification.
 */
class MD5WithRSAAlgorithm {
    private String publicKey;
    private static final String ALGORITHM = "RSA";
    private static final String SIGN_ALGORITHM = "MD5withRSA";
    private static final Charset UTF_8 = StandardCharsets.UTF_8;

    MD5WithRSAAlgorithm(String publicKey) {
        this.publicKey = SystemParam.getKbcSecretKey(publicKey);
    }

    /**
     * Requires the ICRM keys to be loaded: otherwise getKeyFactory returns null and this call
     * throws.
     */
    MD5WithRSAAlgorithm(String licenseSource, String softwareName){
        this.publicKey = LicenseKeyHelper.getKeyFactory(LicenseType.ICRM).getSign(licenseSource, softwareName);
    }

    /**
     * Sign verifying.
     */
    boolean verify(String data, String sign) throws Exception {
        Signature signature = Signature.getInstance(Utils.getCipherInstance(SIGN_ALGORITHM));
        // The key text is decoded and parsed anew on each call; the data is checked as UTF-8 bytes
        // and the signature arrives as base64 text.
        signature.initVerify((PublicKey) this.getPublicKey());
        signature.update(data.getBytes(UTF_8));
        return signature.verify(Base64.decodeBase64(sign.getBytes(UTF_8)));
    }

    /**
     * Get public key from string.
     *
     */
    private Key getPublicKey() throws Exception {
        KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
        // The stored text is base64 of an X.509 SubjectPublicKeyInfo structure, which is the form
        // X509EncodedKeySpec expects.
        byte[] decodedKey = Base64.decodeBase64(this.publicKey.getBytes(UTF_8));
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(decodedKey);
        return keyFactory.generatePublic(keySpec);
    }
}
