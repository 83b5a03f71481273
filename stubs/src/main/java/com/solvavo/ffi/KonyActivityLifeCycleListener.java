/* Stand-in for the script runtime's activity life cycle listener: override what you listen to. */
package com.solvavo.ffi;

import android.content.Intent;

public abstract class KonyActivityLifeCycleListener {
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}
}
