/*
 * Checks BatteryOptimization's three static calls against a KonyMain activity built by
 * Robolectric. The ignoring check follows the shadowed PowerManager's answer for this package. The
 * two screen-opening calls are checked the same way: take the activity they started for result,
 * answer it through the activity's shadow, idle the main looper, then inspect what the callback
 * recorded. The calls take no activity, yet their screens appear on the one built in @Before, so
 * that setup comes first.
 */
package com.solvavo.js.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.solvavo.android.KonyMain;
import com.solvavo.vm.Function;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BatteryOptimizationTest {
    private KonyMain activity;
    private final List<Object[]> calls = new ArrayList<>();
    /**
     * Each call appends its argument array to calls, so tests can count the calls and check what
     * each one was given.
     */
    private final Function callback = calls::add;

    @Before
    public void startActivity() {
        activity = Robolectric.buildActivity(KonyMain.class).setup().get();
    }

    @Test
    public void ignoringAnswerFollowsThePowerManager() {
        PowerManager power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        String packageName = activity.getPackageName();

        shadowOf(power).setIgnoringBatteryOptimizations(packageName, true);
        // The answer is a one-element array that changes when the shadow is flipped, so it is read
        // again on every call.
        assertArrayEquals(new Object[] { true },
                BatteryOptimization.isIgnoringBatteryOptimizations2(new Object[0]));
        shadowOf(power).setIgnoringBatteryOptimizations(packageName, false);
        assertArrayEquals(new Object[] { false },
                BatteryOptimization.isIgnoringBatteryOptimizations2(new Object[0]));
    }

    @Test
    public void settingsScreenCallbackRunsOnceAfterItCloses() {
        BatteryOptimization.openBatteryOptimizationSettings(new Object[] { callback });

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(6111, started.requestCode);
        assertEquals("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS", started.intent.getAction());
        // Idling before any result shows that the callback waits for the screen to close, not for
        // it to open.
        ShadowLooper.idleMainLooper();
        assertEquals(0, calls.size());

        // The result is delivered twice, yet only one callback follows, and it has no arguments,
        // so this screen's result code is not passed on.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertEquals(1, calls.size());
        assertEquals(0, calls.get(0).length);
    }

    @Test
    public void requestGives2111WhenAcceptedAnd2112WhenDeclined() {
        // The first request is accepted and the second declined; after a single idle the callback
        // has received 2111 and then 2112, in call order.
        BatteryOptimization.requestIgnoreBatteryOptimization(new Object[] { callback });
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(6112, started.requestCode);
        assertEquals("package:" + activity.getPackageName(), started.intent.getDataString());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);

        BatteryOptimization.requestIgnoreBatteryOptimization(new Object[] { callback });
        started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();

        assertEquals(2, calls.size());
        assertArrayEquals(new Object[] { 2111 }, calls.get(0));
        assertArrayEquals(new Object[] { 2112 }, calls.get(1));
    }

    @Test
    public void nonFunctionArgumentGivesNoCallback() {
        // An argument that is not a Function still opens the screen with code 6112 and throws
        // nothing when the result arrives; only the callback is skipped.
        BatteryOptimization.requestIgnoreBatteryOptimization(new Object[] { "not a function" });
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(6112, started.requestCode);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();

        assertEquals(0, calls.size());
    }
}
