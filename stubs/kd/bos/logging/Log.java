// Stand-in for the host platform's logger: writes to stderr, "{}" placeholders filled with the arguments in order.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message, Object... args) {
        write("INFO", message, args);
    }

    public void error(String message, Object... args) {
        write("ERROR", message, args);
    }

    private void write(String level, String message, Object[] args) {
        StringBuilder out = new StringBuilder();
        int from = 0;
        int arg = 0;
        for (int at = message.indexOf("{}"); at >= 0 && arg < args.length; at = message.indexOf("{}", from)) {
            out.append(message, from, at).append(args[arg++]);
            from = at + 2;
        }
        out.append(message.substring(from));
        System.err.println(level + " " + name + " - " + out);
    }
}
