package kd.bos.encrypt.impl;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Stand-in for the host platform's RSA helper (kd.bos): reads the key store's public key
 * and decrypts the text that its private half encrypted.
 */
public class RSAEncrypterUtil {

    public static PublicKey getPublicKey(String key) throws Exception {
        byte[] encoded = Base64.getMimeDecoder().decode(key.trim());
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
    }

    // Base64 text, RSA-encrypted with the private key block by block (PKCS#1 padding)
    public static String decrypt(String text, PublicKey publicKey) throws Exception {
        byte[] data = Base64.getMimeDecoder().decode(text.trim());
        int blockSize = (((RSAPublicKey) publicKey).getModulus().bitLength() + 7) / 8;
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, publicKey);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < data.length; offset += blockSize) {
            out.write(cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset)));
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
