/*
 * Decrypts ICRM license data. The input bytes are Base64 text and are decoded before AES
 * decryption, using a Base64 key fetched once in the constructor for the given source and software
 * name. Any failure is logged and yields null.
 */
package com.kd.tenant.license;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.codec.binary.Base64;

public class AESCryptoAlgorithmV2 implements CryptoAlgorithm {

  private String privateKey;
  private static final Log LOGGER = LogFactory.getLog(AESCryptoAlgorithmV2.class);

  AESCryptoAlgorithmV2(String licenseSource, String softwareName) {
    this.privateKey = LicenseKeyHelper.getKeyFactory(LicenseType.ICRM).getDec(licenseSource,softwareName);

  }

  @Override
  public byte[] decrypt(byte[] bytes) {
    try {
      String instance = Utils.getCipherInstance("AES", "ECB", "ISO10126Padding");
      Cipher cipher = Cipher.getInstance(instance);
      cipher.init(Cipher.DECRYPT_MODE, getPrivateKey());
      return cipher.doFinal(new Base64().decode(bytes));
    } catch (Exception e) {
      LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
    }
    return null;
  }

  // SecretKeySpec是KeySpec接口的实现类，用于构建秘密密钥规范
  private SecretKeySpec getPrivateKey() {
    // The stored key text is Base64-decoded on every call. The decoded length must be a valid AES
    // key size (16, 24 or 32 bytes), or cipher.init throws.
    return new SecretKeySpec(Base64.decodeBase64(this.privateKey), "AES");
  }

}
