/*
 * Stand-in for the script runtime's main Activity: it gives the parts the running activity, the
 * application context and the runtime's handler, and hands activity results to the listeners that
 * the parts register.
 */
package com.solvavo.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.solvavo.ffi.ActivityResultListener;
import com.solvavo.vm.Function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KonyMain extends Activity {
    private static KonyMain activityContext;
    private final Map<Integer, ActivityResultListener> resultListeners = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityContext = this;
    }

    @Override
    protected void onDestroy() {
        if (activityContext == this) {
            activityContext = null;
        }
        super.onDestroy();
    }

    public static KonyMain getActivityContext() {
        return activityContext;
    }

    public static Activity getActContext() {
        return activityContext;
    }

    public static Context getAppContext() {
        return KonyApplication.getAppContext();
    }

    /** Message 7 runs the Function in obj with the bundle's "key0", "key1", … as its arguments. */
    public static Handler getHandler() {
        return new Handler(Looper.getMainLooper(), KonyMain::runFunction);
    }

    private static boolean runFunction(Message msg) {
        if (msg.what != 7) {
            return false;
        }
        List<Object> args = new ArrayList<>();
        Bundle data = msg.peekData();
        for (int i = 0; data != null && data.containsKey("key" + i); i++) {
            args.add(data.get("key" + i));
        }
        try {
            ((Function) msg.obj).executeAsync(args.toArray());
        } catch (RuntimeException e) {
            KonyApplication.getKonyLoggerInstance().log(2, "KonyMain", Log.getStackTraceString(e));
        }
        return true;
    }

    /** A null listener removes the one registered for requestCode. */
    public void registerActivityResultListener(int requestCode, ActivityResultListener listener) {
        if (listener == null) {
            resultListeners.remove(requestCode);
        } else {
            resultListeners.put(requestCode, listener);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityResultListener listener = resultListeners.get(requestCode);
        if (listener != null) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
        ActivityLifeCycleManager.onActivityResult(requestCode, resultCode, data);
    }
}
