// Stand-in for the platform's logger: {} placeholders, a trailing Throwable printed, all to stderr.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    /**
     * No level threshold here, so debug lines always print, unlike the platform's logger, which
     * filters by configured level.
     */
    public void debug(String msg, Object... args) {
        write("DEBUG", msg, args);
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

    public void error(Throwable e) {
        write("ERROR", String.valueOf(e), new Object[] { e });
    }

    private void write(String level, String msg, Object[] args) {
        StringBuilder sb = new StringBuilder(level).append(' ').append(name).append(" - ");
        int from = 0;
        int argIndex = 0;
        int at;
        while ((at = msg.indexOf("{}", from)) >= 0 && argIndex < args.length) {
            sb.append(msg, from, at).append(args[argIndex++]);
            from = at + 2;
        }
        sb.append(msg.substring(from));
        System.err.println(sb);
        if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
            ((Throwable) args[args.length - 1]).printStackTrace();
        }
    }
}
