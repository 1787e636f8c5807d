/*
 * Routes log calls to one static list of handlers that all loggers share. Each Logger is cached
 * per name, and every level method passes its level, the logger's name, the caller's tag and the
 * message to each registered handler, in order of registration. With no handlers registered,
 * messages go nowhere.
 */
package com.talrator.mysdk.core.log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Logger {
    private final String name;

    /**
     * Holds one Logger per name, so repeated getLogger calls with the same name return the same
     * object.
     */
    private static Map<String, Logger> instanceMap = new HashMap<>();
    /**
     * Static, so a handler added once receives output from every logger; adding the same handler
     * twice delivers each message twice.
     */
    private static List<Handler> handlers = new ArrayList<>();

    public static Logger getLogger(Class<?> clazz) {
        return getLogger(clazz.getCanonicalName());
    }

    public static Logger getLogger(String name) {
        if (!instanceMap.containsKey(name)) {
            Logger logger = new Logger(name);
            instanceMap.put(name, logger);
            return logger;
        }
        return instanceMap.get(name);
    }

    public static void addHandler(Handler handler) {
        Logger.handlers.add(handler);
    }

    public static void removeHandler(Handler handler) {
        Logger.handlers.remove(handler);
    }

    private Logger(String name) {
        this.name = name;
    }

    public void i(String tag, String msg) {
        for (Handler handler : handlers) {
            handler.onLog(Level.INFO, name, tag, msg);
        }
    }

    public void d(String tag, String msg) {
        for (Handler handler : handlers) {
            handler.onLog(Level.DEBUG, name, tag, msg);
        }
    }

    public void w(String tag, String msg) {
        for (Handler handler : handlers) {
            handler.onLog(Level.WARN, name, tag, msg);
        }
    }

    public void e(String tag, String msg) {
        for (Handler handler : handlers) {
            handler.onLog(Level.ERROR, name, tag, msg);
        }
    }

    public void v(String tag, String msg) {
        for (Handler handler : handlers) {
            handler.onLog(Level.VERBOSE, name, tag, msg);
        }
    }

}
