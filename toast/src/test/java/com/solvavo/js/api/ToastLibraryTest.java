/*
 * Runs under Robolectric and checks that calling the toast library's "show" with a ToastWidget
 * displays that widget's text, read back through ShadowToast as the latest toast.
 */
package com.solvavo.js.api;

import static org.junit.Assert.assertEquals;

import com.solvavo.api.ui.ToastWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToastLibraryTest {
    @Test
    public void showShowsTheToastsText() {
        new ToastLibrary().execute("show", new Object[] { new ToastWidget("Saved") });

        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }
}
