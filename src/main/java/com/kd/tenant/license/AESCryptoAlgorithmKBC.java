/*
 * Decrypts KBC license bytes with AES, using a Base64 key that the constructor resolves through
 * SystemParam, and accepts the plaintext only when it parses as a JSON object.
 */
package com.kd.tenant.license;

import com.alibaba.fastjson.JSONObject;

import java.util.Base64;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mc.common.utils.SystemParam;

public class AESCryptoAlgorithmKBC implements CryptoAlgorithm {

  private final static Log LOGGER = LogFactory.getLog(AESCryptoAlgorithmKBC.class);
  private String privateKey;

  AESCryptoAlgorithmKBC(String privateKey) {
    this.privateKey = SystemParam.getKbcSecretKey(privateKey);
  }

  @Override
  public byte[] decrypt(byte[] bytes) {
    // Starts empty, so a failure inside doFinal returns an empty array. If decryption succeeds but
    // JSON parsing throws, the catch returns the decrypted bytes unchanged.
    byte[] rs = new byte[0];
    try {
      String algorithm = Utils.getCipherInstance("AES", "ECB", "ISO10126Padding");
      Cipher cipher = Cipher.getInstance(algorithm);
      cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(privateKey), "AES"));
      rs = cipher.doFinal(bytes);
      Object json = JSONObject.parseObject(rs, JSONObject.class);
      if (!Objects.isNull(json)) {
        return rs;
      }
      // Parsing succeeded but yielded null, so an empty array is returned.
      return new byte[]{};
    } catch (Exception e) {
      LOGGER.info("Decrypted error info:" + e.getMessage());
      return rs;
    }
  }
}
