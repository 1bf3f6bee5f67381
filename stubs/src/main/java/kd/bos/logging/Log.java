// Stand-in for the host platform's Log: warnings and errors go to stderr, info is dropped.
package kd.bos.logging;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    /**
     * Info messages are dropped in this stub, while the platform's Log hands them to its logging
     * backend as it does warnings and errors.
     */
    public void info(String message, Object... args) {
    }

    public void warn(String message, Object... args) {
        write("WARN", message, args);
    }

    public void error(String message, Object... args) {
        write("ERROR", message, args);
    }

    public void error(Throwable e) {
        write("ERROR", String.valueOf(e), e);
    }

    private void write(String level, String message, Object... args) {
        StringBuilder line = new StringBuilder(level).append(' ').append(name).append(": ");
        int from = 0;
        for (Object arg : args) {
            int at = message.indexOf("{}", from);
            if (arg instanceof Throwable || at < 0) {
                continue;
            }
            line.append(message, from, at).append(arg);
            from = at + 2;
        }
        line.append(message.substring(from));
        System.err.println(line);
        if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
            ((Throwable) args[args.length - 1]).printStackTrace();
        }
    }
}
