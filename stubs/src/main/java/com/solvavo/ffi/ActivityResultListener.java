/* Stand-in for the script runtime's listener of one request code's activity result. */
package com.solvavo.ffi;

import android.content.Intent;

public interface ActivityResultListener {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
