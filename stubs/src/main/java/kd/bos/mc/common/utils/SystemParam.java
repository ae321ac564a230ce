package kd.bos.mc.common.utils;

/**
 * Stand-in for the host platform's system parameters (kd.bos).
 */
public class SystemParam {

    // the host may map the key to a configured one; here it is used as given
    public static String getKbcSecretKey(String key) {
        return key;
    }

    // with DevOps right both the PRD and the SIT key sets are loaded
    public static boolean isWithDevOpsRight() {
        return true;
    }
}
