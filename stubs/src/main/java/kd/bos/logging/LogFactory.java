/*
 * Stand-in for the host platform's LogFactory: warnings go to standard error.
 */
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return message -> System.err.println("WARN " + type.getSimpleName() + ": " + message);
    }
}
