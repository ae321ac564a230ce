/*
 * Decrypts cached license data with AES, rebuilding the key on every call from the cache-type key
 * text that LicenseKeyHelper supplies. decrypt gets the cipher, initialises it with getPrivateKey
 * and returns the plaintext. On any failure it logs the stack trace and returns null, so callers
 * must check for null.
 */
package com.kd.tenant.license;

import java.nio.charset.Charset;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;

/**
 * 缓存授权的AES解密。
 */
public class AESCryptoAlgorithmCache implements CryptoAlgorithm {

  private final static Log LOGGER = LogFactory.getLog(AESCryptoAlgorithmCache.class);

  @Override
  public byte[] decrypt(byte[] bytes) {
    try {
      String instance = Utils.getCipherInstance("AES");
      Cipher cipher = Cipher.getInstance(instance);
      cipher.init(Cipher.DECRYPT_MODE, getPrivateKey());
      return cipher.doFinal(bytes);
    } catch (Exception e) {
      LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
    }
    return null;
  }

  /**
   * Runs before each decryption. Any exception from key lookup or key generation reaches decrypt's
   * catch and becomes a null result.
   */
  private SecretKeySpec getPrivateKey() throws Exception {
    String privateKey = LicenseKeyHelper.getKeyFactory(LicenseType.CACHE).getDec();
    // 以私钥为种子的SHA1PRNG生成AES密钥
    SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
    // The generator is seeded before it produces any output, so the key text, rather than fresh
    // randomness, determines the generated AES key on each call.
    secureRandom.setSeed(privateKey.getBytes(Charset.defaultCharset()));
    KeyGenerator kg = KeyGenerator.getInstance("AES");
    kg.init(secureRandom);
    SecretKey secretKey = kg.generateKey();
    byte[] keyEncoded = secretKey.getEncoded();

    return new SecretKeySpec(keyEncoded, "AES");
  }

}
