/*
 * Stand-in for the script runtime's activity life cycle manager: KonyMain hands every activity
 * result to the listeners added here. A listener may remove itself while a result is handed out.
 */
package com.solvavo.android;

import android.content.Intent;

import com.solvavo.ffi.KonyActivityLifeCycleListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ActivityLifeCycleManager {
    private static final List<KonyActivityLifeCycleListener> listeners = new CopyOnWriteArrayList<>();

    private ActivityLifeCycleManager() {}

    public static void addActivityLifeCycleListener(KonyActivityLifeCycleListener listener) {
        listeners.add(listener);
    }

    public static void removeActivityLifeCycleListener(KonyActivityLifeCycleListener listener) {
        listeners.remove(listener);
    }

    static void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (KonyActivityLifeCycleListener listener : listeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }
}
