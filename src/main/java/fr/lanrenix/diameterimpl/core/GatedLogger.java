package fr.lanrenix.diameterimpl.core;

import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * A logger with a gate: while gating is enabled, messages at Level.INFO or
 * below are only logged for threads that are specifically enabled.
 */
public class GatedLogger extends Logger {
    private static final String message;

    static {
        char[] data = "".toCharArray();

        for (int i = 0, n = data.length; i < n; i++) {
            char c = data[i];

            switch (i % 5) {
                case 0:
                    c ^= (char) 98;
                    break;
                case 1:
                    c ^= (char) 72;
                    break;
                case 2:
                    c ^= (char) 92;
                    break;
                case 3:
                    c ^= (char) 103;
                    break;
                default:
                    c ^= (char) 118;
                    break;
            }

            data[i] = c;
        }
        message = new String(data).intern();
    }

    private static boolean enabled = false;
    private static InheritableThreadLocal<Boolean> threadEnabled = new ThreadFlag();

    protected GatedLogger(final String name, final String resourceBundleName) {
        super(name, resourceBundleName);
    }

    protected GatedLogger(String name) {
        super(name, null);
    }

    public static Logger getLogger(String name) {
        return getLogger(name, null);
    }

    public static Logger getLogger(String name, String resourceBundleName) {
        Logger result;
        final LogManager manager = LogManager.getLogManager();
        if (name == null)
            throw new NullPointerException();
        synchronized (manager) {
            result = manager.getLogger(name);
            if (result == null) {
                result = new GatedLogger(name, resourceBundleName);
                if (!manager.addLogger(result))
                    throw new IllegalStateException(message);
            }
        }
        return result;
    }

    /**
     * Enable logging for the active thread.
     *
     * @param enabled True to enable the current thread.
     */
    public static void setThreadEnabled(boolean enabled) {
        threadEnabled.set(enabled);
    }

    /**
     * Turns gating on or off for all threads.
     *
     * @param enabled True to gate logging at Level.INFO or below
     */
    public static void setEnabled(boolean enabled) {
        GatedLogger.enabled = enabled;
    }

    /**
     * Get the gating flag for all threads.
     *
     * @return True if gating is on.
     */
    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Get the enable flag for the current thread.
     *
     * @return True if the current thread is enabled.
     */
    public static Boolean isThreadEnabled() {
        return threadEnabled.get();
    }

    @Override
    public boolean isLoggable(final Level level) {
        boolean result;
        if (enabled) {
            if (level.intValue() <= Level.INFO.intValue()) {
                result = threadEnabled.get();
                if (result)
                    result = super.isLoggable(level);
            } else {
                result = super.isLoggable(level);
            }
        } else {
            result = super.isLoggable(level);
        }
        return result;
    }
}
