/*
 * Holds the one shared pair of signature and AES keys. init replaces both together for a license
 * source and key name, and the getters return null until the first init.
 */
package com.kd.tenant.license;

/**
 * Wrapper of {@link MD5WithRSAAlgorithm} and {@link AESCryptoAlgorithmV2}.
 *
 */
public class LicenseV2Key {
    private static LicenseV2Key licenseKey = new LicenseV2Key();
    private MD5WithRSAAlgorithm rsa4sign;
    private CryptoAlgorithm aes;

    private LicenseV2Key(){ }

    public static LicenseV2Key getInstance(){
        return licenseKey;
    }

    /**
     * Rebuilding both keys at once keeps them from the same source and name.
     */
    void init(String licenseSource, String softwareName){
        this.rsa4sign = new MD5WithRSAAlgorithm(licenseSource, softwareName);
        this.aes = new AESCryptoAlgorithmV2(licenseSource, softwareName);
    }

    public MD5WithRSAAlgorithm getRsa4sign(){
        return this.rsa4sign;
    }

    public CryptoAlgorithm getAes(){
        return this.aes;
    }

}
