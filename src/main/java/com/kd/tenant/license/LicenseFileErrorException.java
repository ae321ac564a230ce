/*
 * Carries a numeric license error code, with an optional source text and cause, and builds a fixed
 * English message from that code when getMessage is called. Codes 1000 to 1011 and 1021 each have
 * their own text, and any other code gets a generic unknown-error message.
 */
package com.kd.tenant.license;

public class LicenseFileErrorException extends Exception {
    /**
     * Each constant selects one case in getMessage's switch, so a new code also needs a case there
     * or it falls through to the default text.
     */
    public static final int INVALID_LICENSE = 1000;
    public static final int LICENSE_IO_ERROR = 1001;
    public static final int USER_CHANGED_TIME = 1002;
    public static final int FAIL_TO_GETSOFTCODE = 1003;
    public static final int LICENSEFILE_EXIST = 1004;
    public static final int LICENSEFILE_LIBKEY_ERROR = 1005;
    public static final int DULPLICATE_TRIAL_LICENES = 1006;
    public static final int DULPLICATE_NORMAL_LICENES = 1007;
    public static final int PRODUCTION_VERSION_NOT_MATCH = 1008;
    public static final int PRODUCTION_SECTION_NOT_MATCH = 1009;
    public static final int REGIST_USERS_CONVERT_FAIL = 1010;
    public static final int BIM_LICENSE_CANNOT_IMPORT = 1011;
    
    /**
     * This code is separate from the 1000–1011 run; values 1012 to 1020 are not declared, so they
     * reach the default message.
     */
    public static final int IP_ADDRESS_ERROR = 1021;
    private int errorCode;
    /**
     * Only getMessage reads this. INVALID_LICENSE places it after "verify", and
     * PRODUCTION_SECTION_NOT_MATCH uses it as the whole message.
     */
    private String errorSource;
    /**
     * Held apart from Throwable's standard cause; getMessage appends this object's message as a
     * "Caused by" line.
     */
    private Throwable sourceObject;

    public LicenseFileErrorException(int pCode) {
        this.errorCode = pCode;
    }

    public LicenseFileErrorException(int pCode, String pSource) {
        this.errorCode = pCode;
        this.errorSource = pSource;
    }

    public LicenseFileErrorException(int pCode, Throwable t) {
        // Only the cause's message goes to the superclass, so getCause() is not set by this
        // constructor; the cause itself is kept in sourceObject.
        super(t.getMessage());
        this.errorCode = pCode;
        this.sourceObject = t;
    }

    public LicenseFileErrorException(int pCode, String pSource, Throwable t) {
        super(t.getMessage());
        this.errorCode = pCode;
        this.errorSource = pSource;
        this.sourceObject = t;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public String getErrorSource() {
        return this.errorSource;
    }

    @Override
    public String getMessage() {
        String msg = null;
        switch (errorCode) {
        case INVALID_LICENSE:
            msg = "error occured when verify " + errorSource;
            break;
        case LICENSE_IO_ERROR:
            msg = "I/O error where read/write license file.";
            break;
        case USER_CHANGED_TIME:
            msg = "User can't modify the server machine time,current time can't be grearer than lastruntime.";
            break;
        case FAIL_TO_GETSOFTCODE:
            msg = "get software code failed";
            break;
        case LICENSEFILE_EXIST:
            msg = "the same licenseFile existed";
            break;
        case LICENSEFILE_LIBKEY_ERROR:
            msg = "Licensefile can't match this machine";
            break;
        case DULPLICATE_TRIAL_LICENES:
            msg = "Can't have multiple Trial Licensefile at one machine ";
            break;
        case DULPLICATE_NORMAL_LICENES:
            msg = "Can't have multiple Normal Licensefile at one machine ";
            break;
        case PRODUCTION_VERSION_NOT_MATCH:
            msg = "License file version does not match current EAS version";
            break;
        case PRODUCTION_SECTION_NOT_MATCH:
            // The caller's source text becomes the whole message, so it is null when none was
            // given and no cause is set.
            msg = errorSource;
            break;
        case REGIST_USERS_CONVERT_FAIL:
            msg = "convert license registUsers fail";
            break;
        case BIM_LICENSE_CANNOT_IMPORT:
            msg = "EAS BIM license can not import";
            break;
        case IP_ADDRESS_ERROR:
            msg = "Server IP address error";
            break;
        default:
            msg = "unknown error!";
        }
        if (sourceObject != null) {
            msg = msg + "\n Caused by " + sourceObject.getMessage();
        }
        return msg;
    }
}
