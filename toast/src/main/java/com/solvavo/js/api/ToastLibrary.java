/*
 * Exposes one JavaScript method, "show", under a fixed namespace; execute dispatches on the name
 * and calls show on the ToastWidget passed as the first argument.
 */
package com.solvavo.js.api;

import com.solvavo.api.ui.ToastWidget;
import com.solvavo.libintf.JSLibrary;

public final class ToastLibrary extends JSLibrary {

    private static String[] methodNames = {
        "show"
    };

    public ToastLibrary() {}

    public final String[] getMethods() {
        return methodNames;
    }

    public final String getNameSpace() {
        return "voltmx.ui.Toast";
    }

    public final Object[] execute(String methodName, Object[] args) {
        // Interned so the method name can be compared by reference
        if(methodName.intern() == "show") {
            // The first argument must be a ToastWidget; anything else causes a ClassCastException.
            ToastWidget toast = (ToastWidget)args[0];
            toast.show();
        }

        // Null is returned for every method name, and unknown names do nothing.
        return null;
    }
}
