// Part of the stand-in game: what the game shows the player (chat, toasts, clipboard, opened links,
// printed screens) goes to standard output and is kept, so a caller can read what one action printed.
package standin;

public final class Out {
    private static final StringBuilder ALL = new StringBuilder();

    private Out() {
    }

    public static synchronized void print(String line) {
        System.out.println(line);
        System.out.flush();
        ALL.append(line).append('\n');
    }

    /** Position to pass to {@link #since}. */
    public static synchronized int mark() {
        return ALL.length();
    }

    public static synchronized String since(int mark) {
        return ALL.substring(mark);
    }
}
