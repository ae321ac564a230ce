/*
 * Tests the rules under the readers: LicenseKeyFactory key choice by licence type, source and
 * secret key; getRealType() per source; the LicenseFileErrorException message; and
 * ModuleLicenseInfo equality. The factory helper loads two key sets, PRD and SIT, each a JSON map
 * from secret key to key.
 */
package com.kd.tenant.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

/**
 * The rules that the readers rest on: key lookup, real type, error messages, module equality.
 */
public class LicenseRulesTest {

    private static LicenseKeyFactory factory(LicenseType type) {
        LicenseKeyFactory factory = new LicenseKeyFactory(type);
        // PRD also maps a second secret key to "default", which ICRM uses when the requested
        // secret key is absent.
        factory.setSign("PRD", JSONObject.parseObject("{\"k\":\"prd\",\"kingdee eas nextcloud V1.0\":\"default\"}"));
        factory.setSign("SIT", JSONObject.parseObject("{\"k\":\"sit\"}"));
        return factory;
    }

    @Test
    public void kbcKeyIsTakenOnlyUnderItsExactSecretKey() {
        // KBC looks up the exact secret key only. An unknown one returns null, not the default.
        assertEquals("prd", factory(LicenseType.KBC).getSign("CLOKD", "k"));
        assertNull(factory(LicenseType.KBC).getSign("CLOKD", "other"));
    }

    @Test
    public void otherTypesFallBackToDefaultKey() {
        assertEquals("default", factory(LicenseType.ICRM).getSign("other"));
    }

    @Test
    public void licenseSourceChoosesKeySet() {
        // Source CLOKD selects the PRD set and CSZKD the SIT set, so the same secret key k yields
        // prd or sit.
        assertEquals("prd", factory(LicenseType.GRAY).getSign("CLOKD", "k"));
        assertEquals("sit", factory(LicenseType.GRAY).getSign("CSZKD", "k"));
        assertEquals("", factory(LicenseType.GRAY).getDec("CLOKD", "k"));
    }

    private static int realType(String source, int type) {
        License license = new LicenseCacheImpl("");
        license.source = source;
        license.type = type;
        return license.getRealType();
    }

    @Test
    public void realTypeDependsOnSource() {
        // ICRM maps 0 to 1 and 1 to 2, KBC_1.0 maps 1 to 1 and 0 to 2, and GRAY maps 0 to 1.
        assertEquals(1, realType("ICRM", 0));
        assertEquals(2, realType("ICRM", 1));
        assertEquals(1, realType("KBC_1.0", 1));
        assertEquals(2, realType("KBC_1.0", 0));
        assertEquals(1, realType("GRAY", 0));
    }

    @Test
    public void errorMessageAddsCause() {
        assertEquals("I/O error where read/write license file.",
            new LicenseFileErrorException(LicenseFileErrorException.LICENSE_IO_ERROR).getMessage());
        // A cause appends a newline, " Caused by " and the cause's message to the base text.
        assertEquals("error occured when verify file\n Caused by boom",
            new LicenseFileErrorException(LicenseFileErrorException.INVALID_LICENSE, "file", new Exception("boom")).getMessage());
    }

    private static ModuleLicenseInfo module(String name, String fileId, int count) {
        ModuleLicenseInfo info = new ModuleLicenseInfo();
        info.setModuleName(name);
        info.setLicenseFileID(fileId);
        info.setLicenseNum(count);
        return info;
    }

    @Test
    public void modulesCompareNamesWithoutCase() {
        // Name and file id differ only in case and still compare equal, while a different licence
        // count, 5 against 6, breaks equality.
        assertEquals(module("Mod", "File", 5), module("mod", "FILE", 5));
        assertNotEquals(module("mod", "file", 5), module("mod", "file", 6));
    }
}
