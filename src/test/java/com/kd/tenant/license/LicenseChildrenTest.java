/*
 * Tests child licences built from a parent whose readLicense() is never run. setUp fills the
 * parent's package-visible fields by hand: dates of 10 and 20 ms, and a groupsMap that maps sn S1
 * to one module dated 5 to 30 ms. The read() helper builds a LicenseKBCV2ChildImpl from product
 * JSON and calls its readLicense(). The tests check how a child finds its modules, by sn or by
 * oldSn, which dates and tag it reports, and how it parses vendor and customer. A gray child and
 * LicenseProductInfo are covered too.
 */
package com.kd.tenant.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Behind the check: the children read from a parent whose fields readLicense() would have set.
 */
public class LicenseChildrenTest {

    private static final String LICENSE = "{\"license\":\"\",\"sign\":\"\",\"secretKey\":\"\"}";
    private static final String PARTIES =
        "\"vendor\":{\"id\":\"V1\",\"name\":\"vendor\"},\"customer\":{\"id\":\"C1\",\"name\":\"customer\"}";

    private LicenseKBCV2Impl parent;
    private ModuleLicenseInfo module;

    @Before
    public void setUp() throws Exception {
        parent = new LicenseKBCV2Impl(LICENSE);
        // These fields are set directly, so each test controls the parent's dates and version
        // without parsing a real licence.
        parent.productVersion = "2.0";
        parent.type = 1;
        parent.createDate = new Date(10);
        parent.expireDate = new Date(20);
        module = new ModuleLicenseInfo();
        module.setModuleName("m1");
        module.setBeginDate(new Date(5));
        module.setEndDate(new Date(30));
        parent.groupsMap = new HashMap<>();
        // Only S1 is mapped. S2 and S3 have no entry, and the oldSn and empty-list cases depend on
        // that.
        parent.groupsMap.put("S1", Collections.singletonList(module));
    }

    private LicenseKBCV2ChildImpl read(String product) throws Exception {
        LicenseKBCV2ChildImpl child = new LicenseKBCV2ChildImpl(product, parent);
        child.readLicense();
        return child;
    }

    @Test
    public void childTakesModulesBySnAndWidensDates() throws Exception {
        // With no marketLicType, the child reports the module's dates, 5 and 30 ms, which lie
        // outside the parent's 10 to 20. With no tag given, the product tag is the id P1.
        LicenseKBCV2ChildImpl child = read("{\"sn\":\"S1\",\"id\":\"P1\",\"name\":\"n\"," + PARTIES + "}");
        assertEquals(Collections.singletonList(module), child.getModuleDetails());
        assertEquals(new Date(5), child.getCreateDate());
        assertEquals(new Date(30), child.getExpireDate());
        assertEquals("P1", child.getProductTag());
        assertEquals("V1", child.vendor.getId());
        assertEquals("vendor", child.vendor.getName());
        assertEquals("C1", child.getCustomer().getId());
        assertEquals("customer", child.getCustomer().getName());
    }

    @Test
    public void childFallsBackToOldSnAndKeepsMarketDates() throws Exception {
        parent.marketLicType = "1";
        // With marketLicType "1", the child keeps the parent's 10 and 20 ms. Because S2 is
        // unmapped, modules come from oldSn S1, and the explicit tag T1 is used instead of the id.
        LicenseKBCV2ChildImpl child = read("{\"sn\":\"S2\",\"oldSn\":\"S1\",\"id\":\"P1\",\"tag\":\"T1\"}");
        assertEquals(Collections.singletonList(module), child.getModuleDetails());
        assertEquals(new Date(10), child.getCreateDate());
        assertEquals(new Date(20), child.getExpireDate());
        assertEquals("T1", child.getProductTag());
        // An unmapped sn with no oldSn yields an empty module list, not null.
        assertEquals(0, read("{\"sn\":\"S3\"}").getModuleDetails().size());
    }

    @Test
    public void grayChildTakesParentContentAndFeatures() throws Exception {
        LicenseGrayImpl gray = new LicenseGrayImpl(LICENSE);
        List<JSONObject> features = Collections.singletonList(new JSONObject());
        gray.features = features;
        LicenseGrayChildImpl child = new LicenseGrayChildImpl("{\"sn\":\"S1\"}", gray);
        // The gray child must return the parent's raw constructor text and the very same features
        // list instance, which assertSame checks.
        assertEquals(LICENSE, child.getContent());
        assertSame(features, child.getFeatures());
    }

    @Test
    public void productInfoReadsItsVendor() {
        // Unlike the vendor and customer classes, LicenseProductInfo takes an already parsed
        // JSONObject.
        LicenseProductInfo info = new LicenseProductInfo(JSONObject.parseObject("{\"id\":\"P1\"," + PARTIES + "}"));
        assertEquals("V1", info.getVendor().getId());
        assertEquals("vendor", info.getVendor().getName());
    }
}
