/*
 * Stand-in for the script runtime's Application (the runtime is the parts' host and is not in this
 * repository): it keeps the application context, hands out the runtime's logger and installs the
 * device's AndroidKeyStore stand-in at start, where a device has it.
 */
package com.solvavo.android;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class KonyApplication extends Application {
    private static Context appContext;
    private static final KonyLogger logger = new KonyLogger();

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        AndroidKeyStoreProvider.install();
    }

    static Context getAppContext() {
        return appContext;
    }

    public static KonyLogger getKonyLoggerInstance() {
        return logger;
    }

    /** The runtime's logger: level 0 is debug, 1 info, 2 warning. */
    public static final class KonyLogger {
        public void log(int level, String tag, String message) {
            Log.println(Log.DEBUG + level, tag, message);
        }

        public void c(int level, String tag, String message) {
            log(level, tag, message);
        }
    }
}
