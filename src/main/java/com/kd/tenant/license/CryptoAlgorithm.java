package com.kd.tenant.license;

/**
 * Implementations report failure differently: some return null, others an empty array.
 */
public interface CryptoAlgorithm {

  /**
   * 使用AES解密
   * @param bytes 待解密byte数组
   * @return byte数组
   */
  byte[] decrypt(byte[] bytes);

}
