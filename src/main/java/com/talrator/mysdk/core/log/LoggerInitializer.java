/*
 * Creates one Handler that sends each Level to the matching android.util.Log call with the
 * caller's tag, registers it with Logger and returns it. The logger name passed to onLog is not
 * used.
 */
package com.talrator.mysdk.core.log;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.talrator.mysdk.core.plugin.Initializer;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends the SDK's log lines to android.util.Log.
 */
public class LoggerInitializer implements Initializer<Handler> {

    @NonNull
    @Override
    public Handler create(@NonNull Context context) {
        Handler handler = new Handler() {
            @Override
            public void onLog(Level level, String name, String tag, String msg) {
                switch (level) {
                    case VERBOSE:
                        Log.v(tag, msg);
                        break;
                    case DEBUG:
                        Log.d(tag, msg);
                        break;
                    case INFO:
                        Log.i(tag, msg);
                        break;
                    case WARN:
                        Log.w(tag, msg);
                        break;
                    // ERROR, and any level not listed above, goes to Log.e.
                    default:
                        Log.e(tag, msg);
                        break;
                }
            }
        };
        // Registration happens inside create, so each call adds a new handler.
        Logger.addHandler(handler);
        return handler;
    }

    @NonNull
    @Override
    public List<Class<? extends Initializer<?>>> dependencies() {
        // A new empty list: this initializer names no other Initializer it depends on.
        return new ArrayList<>();
    }
}
