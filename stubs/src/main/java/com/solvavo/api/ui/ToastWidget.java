/* Stand-in for the script runtime's toast widget: made with its text, shown as an Android Toast. */
package com.solvavo.api.ui;

import android.widget.Toast;

import com.solvavo.android.KonyMain;

public class ToastWidget {
    private final String text;

    public ToastWidget(String text) {
        this.text = text;
    }

    public void show() {
        Toast.makeText(KonyMain.getAppContext(), text, Toast.LENGTH_SHORT).show();
    }
}
