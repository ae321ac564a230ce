package kd.bos.logging;

import java.util.logging.Logger;

/**
 * Stand-in for the host platform's log factory (kd.bos): a {@link Log} over java.util.logging.
 */
public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new Log(Logger.getLogger(clazz.getName()));
    }
}
