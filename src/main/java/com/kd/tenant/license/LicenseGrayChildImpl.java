/*
 * Child license for one product entry that replaces its own content and features with the
 * parent's.
 */
package com.kd.tenant.license;

public class LicenseGrayChildImpl extends LicenseKBCV2ChildImpl {

    public LicenseGrayChildImpl(String content, License parent) throws LicenseFileErrorException {
        super(content, parent);

        this.content = parent.content;
        this.features = parent.features;
    }

}
