/*
 * Loads, once per class loader, the key settings for each LicenseType from classpath resources and
 * hands out one LicenseKeyFactory per type. The first getKeyFactory call goes through get(), which
 * builds the map under a lock. The PRD directory is always read, and the SIT directory only when
 * the system parameter grants dev-ops rights. Both directories merge into the same factories,
 * keyed by directory name. Each directory holds a public key file and a config file, which is
 * decrypted with that key into JSON.
 */
package com.kd.tenant.license;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mc.common.utils.SystemParam;

import org.apache.commons.io.IOUtils;

/**
 * Get {@link LicenseKeyFactory}.
 *
 */
class LicenseKeyHelper {

    /**
     * Volatile so that threads reading without the lock see the map built inside get() fully
     * formed.
     */
    private volatile static Map<LicenseType, LicenseKeyFactory> FACTORIES;
    static final String DIR_PRD = "PRD";
    static final String DIR_SIT = "SIT";
    private static final String FILENAME_CNF = "lks.cnf";
    private static final String FILENAME_PUB = "lks.pub";
    private static final String PARAM_DEC = "dec";
    private static final String PARAM_SIGN = "sign";
    private static final Log LOGGER = LogFactory.getLog(LicenseKeyHelper.class);

    /**
     * Double-checked lazy load: a load that only logged errors still stores its map, possibly with
     * missing types, and no later call reloads it.
     */
    private static Map<LicenseType, LicenseKeyFactory> get() {
        if (Objects.isNull(FACTORIES)) {
            synchronized (LicenseKeyHelper.class) {
                if (Objects.isNull(FACTORIES)) {
                    FACTORIES = getLks();
                }
            }
        }
        return FACTORIES;
    }

    private static Map<LicenseType, LicenseKeyFactory> getLks() {
        Map<LicenseType, LicenseKeyFactory> factories = new HashMap<>(4);
        getLks(factories, DIR_PRD);
        // SIT runs after PRD and reuses PRD's factory objects, so one factory carries the keys of
        // both directories.
        if (SystemParam.isWithDevOpsRight()) getLks(factories, DIR_SIT);
        return factories;
    }

    private static void getLks(Map<LicenseType, LicenseKeyFactory> factories, String dir){
        ClassLoader loader = LicenseKeyHelper.class.getClassLoader();
        try (
                InputStream cnf = loader.getResourceAsStream(dir + "/" + FILENAME_CNF);
                InputStream pub = loader.getResourceAsStream(dir + "/" + FILENAME_PUB)
        ) {
            // A missing resource is raised here only to reach the catch below, which logs it;
            // nothing from this directory is added then.
            if (Objects.isNull(cnf)) throw new Exception("Got file error: " + FILENAME_CNF);
            if (Objects.isNull(pub)) throw new Exception("Got file error: " + FILENAME_PUB);
            PublicKey publicKey = RSAEncrypterUtil.getPublicKey(IOUtils.toString(pub));
            String encryptedConfigs = IOUtils.toString(cnf);
            String raw = RSAEncrypterUtil.decrypt(encryptedConfigs, publicKey);
            JSONObject content = JSONObject.parseObject(raw);
            // Types are handled in enum order, and a missing section throws and ends the loop;
            // e.g. with no "reg" section, CACHE keeps this directory's keys while REG, ICRM, KBC
            // and GRAY get none from it.
            for (LicenseType value : LicenseType.values()) setFactory(factories, dir, value, content);
        } catch (Exception e) {
            LOGGER.error(String.format("Got %s lks error.", dir), e);
        }
    }

    /**
     * Returns null when no keys were loaded for the type.
     */
    static LicenseKeyFactory getKeyFactory(LicenseType licenseType) {
        return get().get(licenseType);
    }

    private static void setFactory(Map<LicenseType, LicenseKeyFactory> factories, String envType,
        LicenseType licenseType, JSONObject content){
        // The section key is the lower-case type name, e.g. ICRM reads "icrm", and the section
        // must hold dec and sign objects.
        JSONObject src = content.getJSONObject(licenseType.toString().toLowerCase());
        LicenseKeyFactory factory = factories.get(licenseType);
        if (Objects.isNull(factory)) factory = new LicenseKeyFactory(licenseType);
        factory.setDec(envType, src.getJSONObject(PARAM_DEC));
        factory.setSign(envType, src.getJSONObject(PARAM_SIGN));
        factories.put(licenseType, factory);
    }
}
