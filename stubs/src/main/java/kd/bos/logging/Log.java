// Stand-in for the platform's logger: writes to standard error, with slf4j-style {} placeholders.
package kd.bos.logging;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String msg, Object... args) {
        write("INFO", msg, args);
    }

    public void warn(String msg, Object... args) {
        write("WARN", msg, args);
    }

    public void error(String msg, Object... args) {
        write("ERROR", msg, args);
    }

    private void write(String level, String msg, Object... args) {
        StringBuilder text = new StringBuilder(String.valueOf(msg));
        Throwable thrown = null;
        for (Object arg : args) {
            int at = text.indexOf("{}");
            if (arg instanceof Throwable && at < 0) {
                thrown = (Throwable) arg;
            } else if (at >= 0) {
                text.replace(at, at + 2, String.valueOf(arg));
            }
        }
        System.err.println(level + " " + name + " - " + text);
        if (thrown != null) {
            thrown.printStackTrace(System.err);
        }
    }
}
