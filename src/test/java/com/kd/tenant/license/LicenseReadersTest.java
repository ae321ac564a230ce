/*
 * Tests that each licence reader rejects crafted input when readLicense() runs, matching the exact
 * exception message for each rejection step. The constructors must accept these inputs, except
 * that LicenseV2Impl throws LicenseFileErrorException with INVALID_LICENSE on text that is not a
 * licence.
 */
package com.kd.tenant.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Base64;

import org.junit.Test;

/**
 * Each reader from its constructor and readLicense(): the key store stand-in opens nothing,
 * so every licence is refused at its check.
 */
public class LicenseReadersTest {

    // a Base64 value of the stand-in key's signature length (2048 bits)
    private static final String SIGN = Base64.getEncoder().encodeToString(new byte[256]);
    /**
     * The Base64 of a small JSON object with code S1, used as the payload in the KBC-style
     * envelopes.
     */
    private static final String DATA = Base64.getEncoder().encodeToString("{\"code\":\"S1\"}".getBytes());

    private static void assertRefused(String message, License license) {
        // assertThrows accepts any Exception, so only the message comparison tells one rejection
        // step from another.
        Exception e = assertThrows(Exception.class, license::readLicense);
        assertEquals(message, e.getMessage());
    }

    /**
     * Builds the KBC v2 and gray envelope with the caller's secretKey.
     */
    private static String kbc(String secretKey) {
        return "{\"license\":\"" + DATA + "\",\"sign\":\"" + SIGN + "\",\"secretKey\":\"" + secretKey + "\"}";
    }

    @Test
    public void cacheLicenseIsRefusedAtDecryption() {
        assertRefused("AES解密失败", new LicenseCacheImpl("0a1b2c3d4e5f60718293a4b5c6d7e8f9"));
        assertRefused("许可文件内容为空", new LicenseCacheImpl(""));
    }

    @Test
    public void v2LicenseIsRefusedAtSignature() throws Exception {
        String fields = "\"data\":\"" + DATA + "\",\"productId\":\"P1\",\"produceVersion\":\"2.0\"";
        assertRefused("RSA验签失败", new LicenseV2Impl("{" + fields + ",\"sign\":\"" + SIGN + "\"}"));
        // Dropping the sign field moves the rejection from a failed check to the empty-signature
        // message.
        assertRefused("签名字段为空", new LicenseV2Impl("{" + fields + "}"));
        LicenseFileErrorException e = assertThrows(LicenseFileErrorException.class,
            () -> new LicenseV2Impl("not a licence"));
        assertEquals(LicenseFileErrorException.INVALID_LICENSE, e.getErrorCode());
    }

    @Test
    public void kbcLicenseIsRefusedAtSignature() throws Exception {
        assertRefused("KBC许可验签失败", new LicenseKBCImpl("{\"license\":{\"code\":\"S1\"},\"sign\":\"" + SIGN + "\"}"));
        assertRefused("签名字段为空", new LicenseKBCImpl("{\"license\":{\"code\":\"S1\"}}"));
    }

    @Test
    public void kbcV2LicenseIsRefusedAtSignatureOrUnknownKey() throws Exception {
        assertRefused("KBC许可验签失败。", new LicenseKBCV2Impl(kbc("")));
        // A secretKey with no configured key gives a different message from the signature failure
        // on the line above.
        assertRefused("该许可无法解析，请联系管理员。", new LicenseKBCV2Impl(kbc("unknown")));
    }

    @Test
    public void grayLicenseIsRefusedAtSignature() throws Exception {
        assertRefused("KBC许可验签失败", new LicenseGrayImpl(kbc("")));
    }
}
