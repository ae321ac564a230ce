/*
 * Keeps one process-wide holder for the AES algorithm used on cached licenses. getAes returns null
 * until init has run, and each init replaces the algorithm with a new instance.
 */
package com.kd.tenant.license;

/**
 * 缓存授权AES解密秘钥
 */
public class LicenseCacheKey {

  /**
   * 缓存授权AES解密秘钥单例
   */
  private static LicenseCacheKey licenseKey = new LicenseCacheKey();

  /**
   * AES解密算法、及对应的密钥
   */
  private CryptoAlgorithm aes;

  private LicenseCacheKey() {
  }

  public static LicenseCacheKey getInstance() {
    return licenseKey;
  }

  void init() {
    aes = new AESCryptoAlgorithmCache();
  }

  public CryptoAlgorithm getAes() {
    return aes;
  }

}
