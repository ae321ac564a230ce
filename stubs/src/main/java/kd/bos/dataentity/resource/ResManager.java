package kd.bos.dataentity.resource;

/**
 * Stand-in for the host platform's resource manager (kd.bos): the host would look up a
 * translation of the text by its resource id; this one returns the text it is given.
 */
public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
