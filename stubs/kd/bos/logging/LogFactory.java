/*
 * Stand-in for the host platform's log factory: logs go to standard error.
 */
package kd.bos.logging;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> owner) {
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                String text = message;
                for (Object arg : args) {
                    text = text.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
                }
                System.err.println("INFO " + owner.getSimpleName() + ": " + text);
            }

            @Override
            public void error(String message, Throwable error) {
                System.err.println("ERROR " + owner.getSimpleName() + ": " + message + " " + error);
            }
        };
    }
}
