/*
 * Checks JSPaymentLibrary through execute, which takes a call name and an argument array, against
 * a Robolectric KonyMain whose started activities act as the payment sheet. Argument errors throw
 * a LuaError with a code, while incomplete request data goes to the failure callback with a code
 * and opens no sheet. requestSheet and answer each idle the main looper so that the request
 * reaches the activity and the callbacks run. success and failure append their argument arrays to
 * lists that each test then inspects.
 */
package com.solvavo.js.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.WalletConstants;
import com.solvavo.android.KonyMain;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaError;
import com.solvavo.vm.LuaTable;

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
public class JSPaymentLibraryTest {
    private final JSPaymentLibrary library = new JSPaymentLibrary();
    private final List<Object[]> successes = new ArrayList<>();
    private final List<Object[]> failures = new ArrayList<>();
    private final Function success = successes::add;
    private final Function failure = failures::add;
    private KonyMain activity;

    @Before
    public void startActivity() {
        activity = Robolectric.buildActivity(KonyMain.class).setup().get();
        // Each test starts from the no-argument wallet setting; the network test sets VISA itself.
        PaymentsClient.setWalletCards();
    }

    /**
     * Reads its arguments as key, value pairs; an odd count throws, because the last key has no
     * value.
     */
    private static LuaTable table(Object... keysAndValues) {
        LuaTable table = new LuaTable();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            table.setTable(keysAndValues[i], keysAndValues[i + 1]);
        }
        return table;
    }

    private static LuaTable list(Object... items) {
        LuaTable table = new LuaTable();
        table.list.addAll(List.of(items));
        return table;
    }

    private static LuaTable request(LuaTable merchantInfo, LuaTable priceDetails, String currencyCode) {
        return table("merchantInfo", merchantInfo,
                "paymentSummary", table("priceDetails", priceDetails, "currencyCode", currencyCode));
    }

    /**
     * These are the merchant fields a gateway request needs; dropping either one gives 103 or 104
     * below.
     */
    private static LuaTable gateway() {
        return table("merchantID", "m-42", "merchantName", "example");
    }

    private ShadowActivity.IntentForResult requestSheet(LuaTable details) {
        library.execute("getPaymentData", new Object[] { success, failure, details });
        ShadowLooper.idleMainLooper();
        // Returns null when the call opened no sheet, which the data-error test relies on.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void answer(ShadowActivity.IntentForResult sheet, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(sheet.intent, resultCode, data);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the code of the LuaError the call throws; fail throws an AssertionError, so 0 is
     * never returned.
     */
    private static int errorCode(Runnable call) {
        try {
            call.run();
        } catch (LuaError e) {
            return e.code;
        }
        fail("no LuaError");
        return 0;
    }

    @Test
    public void argumentErrorsThrow100And101() {
        // A null argument array gives 100, and so does getPaymentData with only the success
        // function; a string in place of canWeMakePayment's callback gives 101.
        assertEquals(100, errorCode(() -> library.execute("canWeMakePayment", null)));
        assertEquals(101, errorCode(() -> library.execute("canWeMakePayment", new Object[] { "f" })));
        assertEquals(100, errorCode(() -> library.execute("getPaymentData", new Object[] { success })));
    }

    @Test
    public void canWeMakePaymentAnswersForTheAskedNetworks() {
        PaymentsClient.setWalletCards(WalletConstants.CARD_NETWORK_VISA);
        List<Object> answers = new ArrayList<>();
        Function callback = args -> answers.add(args[0]);

        // The script's networks 1 and 0 are VISA and MASTERCARD.
        library.execute("canWeMakePayment", new Object[] { callback, table("paymentCardNetworks", list(1.0)) });
        // Idling runs the queued answer, so each call's reply is recorded before the next call is
        // made.
        ShadowLooper.idleMainLooper();
        library.execute("canWeMakePayment", new Object[] { callback, table("paymentCardNetworks", list(0.0)) });
        ShadowLooper.idleMainLooper();

        assertEquals(List.of(true, false), answers);
    }

    @Test
    public void missingRequestDataGoesToTheFailureCallback() {
        // Each request lacks one thing: no merchantID gives 104, no merchantName 103, an empty
        // priceDetails 101 and a null currency 102. The third has tokenizationType 15 but no
        // publicKey and gives 107, not 103 or 104. With that type the merchant fields are not
        // needed, as the next test's sheet opens without them.
        LuaTable price = table("price", 10.0);
        LuaTable[] requests = {
            request(table("merchantName", "example"), price, "EUR"),
            request(table("merchantID", "m-42"), price, "EUR"),
            request(table("tokenizationType", 15.0), price, "EUR"),
            request(gateway(), table(), "EUR"),
            request(gateway(), price, null),
        };
        for (LuaTable details : requests) {
            library.execute("getPaymentData", new Object[] { success, failure, details });
        }
        // A single idle runs all five failures, and they arrive in call order.
        ShadowLooper.idleMainLooper();

        assertEquals(5, failures.size());
        int[] codes = { 104, 103, 107, 101, 102 };
        for (int i = 0; i < codes.length; i++) {
            assertArrayEquals(new Object[] { codes[i] }, failures.get(i));
        }
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(successes.isEmpty());
    }

    @Test
    public void validRequestOpensTheSheetWithWhatWasAsked() {
        // tokenizationType 15 becomes the network-token type and priceStatus 13 the
        // not-currently-known status. The publicKey and the additionalParameters entries end up
        // together in the tokenization parameters Bundle.
        LuaTable merchant = table("tokenizationType", 15.0, "publicKey", "BASE64KEY",
                "additionalParameters", table("protocolVersion", "ECv2"));
        LuaTable details = request(merchant, table("price", 12.5, "priceStatus", 13.0), "USD");
        details.setTable("shippingAddressInfo", table("email", true));
        ShadowActivity.IntentForResult sheet = requestSheet(details);

        assertEquals(991, sheet.requestCode);
        Bundle transaction = sheet.intent.getBundleExtra("transactionInfo");
        assertEquals("12.5", transaction.getString("totalPrice"));
        assertEquals("USD", transaction.getString("currencyCode"));
        assertEquals(WalletConstants.TOTAL_PRICE_STATUS_NOT_CURRENTLY_KNOWN, transaction.getInt("totalPriceStatus"));
        Bundle tokenization = sheet.intent.getBundleExtra("paymentMethodTokenizationParameters");
        assertEquals(WalletConstants.PAYMENT_METHOD_TOKENIZATION_TYPE_NETWORK_TOKEN,
                tokenization.getInt("paymentMethodTokenizationType"));
        assertEquals("BASE64KEY", tokenization.getBundle("parameters").getString("publicKey"));
        assertEquals("ECv2", tokenization.getBundle("parameters").getString("protocolVersion"));
        assertTrue(sheet.intent.getBooleanExtra("emailRequired", false));
        // Reading with a default of true makes a missing extra fail, so the extra must be present
        // and false.
        assertFalse(sheet.intent.getBooleanExtra("phoneNumberRequired", true));
        answer(sheet, Activity.RESULT_CANCELED, null);
    }

    @Test
    public void okResultGivesTheSuccessCallbackTheResultTable() {
        ShadowActivity.IntentForResult sheet = requestSheet(request(gateway(), table("price", 5.0), "EUR"));
        // The result extras use the keys PaymentData reads; address1 and address2 are joined with
        // a space into area, and the missing billingAddress gives no billingAddressInfo.
        Bundle shipping = new Bundle();
        shipping.putString("name", "Ada");
        shipping.putString("address1", "12 High St");
        shipping.putString("address2", "Flat 3");
        Intent result = new Intent().putExtra("googleTransactionId", "tx-1").putExtra("token", "tok-1")
                .putExtra("cardNetwork", "VISA").putExtra("cardClass", WalletConstants.CARD_CLASS_CREDIT)
                .putExtra("shippingAddress", shipping);
        answer(sheet, Activity.RESULT_OK, result);

        assertEquals(1, successes.size());
        LuaTable table = (LuaTable) successes.get(0)[0];
        assertEquals("tx-1", table.getTable("transactionID"));
        assertEquals("tok-1", table.getTable("paymentToken"));
        LuaTable card = (LuaTable) table.getTable("selectedCardInfo");
        // The card network name and the card class are turned into the script's own constant
        // strings.
        assertEquals("KONY_PAYMENT_NETWORK_VISA", card.getTable("cardNetwork"));
        assertEquals("KONY_METHODTYPE_CREDIT", card.getTable("cardPaymentMethod"));
        LuaTable address = (LuaTable) table.getTable("shippingAddressInfo");
        assertEquals("Ada", address.getTable("name"));
        assertEquals("12 High St Flat 3", address.getTable("area"));
        assertNull(table.getTable("billingAddressInfo"));
        assertTrue(failures.isEmpty());
    }

    @Test
    public void errorResultGivesItsStatusCodeAndCancelGivesNeither() {
        ShadowActivity.IntentForResult sheet = requestSheet(request(gateway(), table("price", 5.0), "EUR"));
        // The error result's Status code, 409, goes to the failure callback as its only argument.
        answer(sheet, AutoResolveHelper.RESULT_ERROR,
                new Intent().putExtra(AutoResolveHelper.EXTRA_STATUS, new Status(409)));
        assertEquals(1, failures.size());
        assertArrayEquals(new Object[] { 409 }, failures.get(0));

        sheet = requestSheet(request(gateway(), table("price", 5.0), "EUR"));
        // A cancelled sheet calls neither callback: failures stays at one and successes stays
        // empty.
        answer(sheet, Activity.RESULT_CANCELED, null);
        assertEquals(1, failures.size());
        assertTrue(successes.isEmpty());
    }
}
