/*
 * Runs itself as a JUnit test from main so that Robolectric can supply the Android runtime; main
 * prints each failure's trace and exits with 0 only when every test passed. run builds the
 * activity first, then calls each library in turn. Every call that opens a screen is followed by
 * answer, which consumes that screen, feeds it a result and idles the main looper so queued
 * callbacks print before the next step. The payment steps depend on their order: a request with no
 * currency fails without a sheet, the next opens a sheet that is peeked and then refused with an
 * error status, and a third sheet is cancelled.
 */
package com.solvavo.js.api;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.solvavo.android.KonyMain;
import com.solvavo.api.ui.ToastWidget;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaTable;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * The start: it does the host's part (runs the runtime's activity under Robolectric, hands in
 * script callbacks and answers the screens the parts open as a user would), calls each part as the
 * runtime does, with sample input, and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private KonyMain activity;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Example.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static Function printer(String name) {
        // Gives a callback that prints its label and all its arguments, nested arrays included.
        return args -> System.out.println(name + " got " + Arrays.deepToString(args));
    }

    /** Answers the screen that the last call opened, as its user would. */
    private void answer(int resultCode, Intent data) {
        // Taking the next started screen removes it from the shadow's queue, so answer must follow
        // a call that opened one; otherwise screen is null.
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("screen " + screen.requestCode + " opened: " + screen.intent.getAction());
        shadowOf(activity).receiveResult(screen.intent, resultCode, data);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void run() {
        activity = Robolectric.buildActivity(KonyMain.class).setup().get();

        new ToastLibrary().execute("show", new Object[] { new ToastWidget("Hello from the toast") });
        // ShadowToast records the toasts shown under Robolectric, so the shown text can be read
        // back here.
        System.out.println("toast shows: " + ShadowToast.getTextOfLatestToast());

        System.out.println("isIgnoringBatteryOptimizations2: "
                + Arrays.toString(BatteryOptimization.isIgnoringBatteryOptimizations2(new Object[0])));
        BatteryOptimization.openBatteryOptimizationSettings(new Object[] { printer("openBatteryOptimizationSettings callback") });
        answer(Activity.RESULT_CANCELED, null);
        BatteryOptimization.requestIgnoreBatteryOptimization(new Object[] { printer("requestIgnoreBatteryOptimization callback") });
        answer(Activity.RESULT_OK, null);

        System.out.println("putSecureValue(pin, 1234, 1): " + KeyChainManager.putSecureValue("pin", "1234", 1));
        System.out.println("putSecureValue(token, abc-secret, 2): " + KeyChainManager.putSecureValue("token", "abc-secret", 2));
        System.out.println("getSecureValue(pin): " + KeyChainManager.getSecureValue("pin"));
        System.out.println("getSecureValue(token): " + KeyChainManager.getSecureValue("token"));
        System.out.println("removeSecureValue(pin): " + KeyChainManager.removeSecureValue("pin"));
        System.out.println("getSecureValue(pin): " + KeyChainManager.getSecureValue("pin"));
        System.out.println("removeSecureValue(pin): " + KeyChainManager.removeSecureValue("pin"));
        // 300 one-byte characters exceed key type 1's 245-byte limit seen in KeyChainManagerTest,
        // so this prints -25311 and stores nothing.
        System.out.println("putSecureValue of 300 chars: " + KeyChainManager.putSecureValue("long", "x".repeat(300), 1));

        JSPaymentLibrary payment = new JSPaymentLibrary();
        LuaTable networks = new LuaTable();
        // Script numbers arrive as doubles; network 1.0 is the one JSPaymentLibraryTest pairs with
        // VISA.
        networks.list.add(1.0);
        LuaTable params = new LuaTable();
        params.setTable("paymentCardNetworks", networks);
        payment.execute("canWeMakePayment", new Object[] { printer("canWeMakePayment callback"), params });
        // The canWeMakePayment callback prints only once the main looper has been idled.
        ShadowLooper.idleMainLooper();

        Function success = printer("getPaymentData success");
        Function failure = printer("getPaymentData failure");
        // With a null currency code this request goes to the failure callback with 102 and opens
        // no sheet, so only the next call opens one.
        payment.execute("getPaymentData", new Object[] { success, failure, paymentDetails(null) });
        payment.execute("getPaymentData", new Object[] { success, failure, paymentDetails("EUR") });
        ShadowLooper.idleMainLooper();
        // Peeking leaves the sheet in the queue, so answer below still takes it; its extras show
        // what the request builders were given.
        Intent sheet = shadowOf(activity).peekNextStartedActivityForResult().intent;
        Bundle transaction = sheet.getBundleExtra("transactionInfo");
        System.out.println("payment sheet asks: price " + transaction.getString("totalPrice")
                + ", currency " + transaction.getString("currencyCode") + ", tokenization parameters "
                + sheet.getBundleExtra("paymentMethodTokenizationParameters").getBundle("parameters"));
        // An error result carrying a Status makes the failure callback print that Status's code,
        // here 8, as the test does with 409.
        answer(AutoResolveHelper.RESULT_ERROR, new Intent().putExtra(AutoResolveHelper.EXTRA_STATUS, new Status(8)));

        payment.execute("getPaymentData", new Object[] { success, failure, paymentDetails("EUR") });
        ShadowLooper.idleMainLooper();
        answer(Activity.RESULT_CANCELED, null);
        System.out.println("cancelled payment: no callback");
    }

    /**
     * Builds the nested table that getPaymentData reads: merchantID and merchantName under
     * merchantInfo, and the price and currency under paymentSummary. A null currencyCode is what
     * makes the first request fail.
     */
    private static LuaTable paymentDetails(String currencyCode) {
        LuaTable merchantInfo = new LuaTable();
        merchantInfo.setTable("merchantID", "merchant-42");
        merchantInfo.setTable("merchantName", "examplegateway");
        LuaTable priceDetails = new LuaTable();
        priceDetails.setTable("price", 19.99);
        LuaTable paymentSummary = new LuaTable();
        paymentSummary.setTable("priceDetails", priceDetails);
        paymentSummary.setTable("currencyCode", currencyCode);
        LuaTable details = new LuaTable();
        details.setTable("merchantInfo", merchantInfo);
        details.setTable("paymentSummary", paymentSummary);
        return details;
    }
}
