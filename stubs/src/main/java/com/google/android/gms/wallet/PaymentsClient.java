/*
 * Stand-in for Google Pay's wallet API, which is not served here: the payments client. It stands in for a
 * billing service and answers unpaid: its wallet holds no card unless a test's own call to
 * setWalletCards puts one there. A payment always needs the payment sheet, which the user answers.
 */
package com.google.android.gms.wallet;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class PaymentsClient {
    /** The action of the payment sheet's intent, whose extras are the request's values. */
    public static final String ACTION_PAYMENT_SHEET = "com.google.android.gms.wallet.PAYMENT_SHEET";

    private static final Set<Integer> walletCards = new CopyOnWriteArraySet<>();

    private final Context context;
    private final int environment;

    PaymentsClient(Context context, int environment) {
        this.context = context;
        this.environment = environment;
    }

    /** For tests only: the wallet then holds one card on each of these networks. */
    public static void setWalletCards(int... cardNetworks) {
        walletCards.clear();
        for (int network : cardNetworks) {
            walletCards.add(network);
        }
    }

    /** Whether the wallet holds a card on an allowed network, or any card when none is listed. */
    public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
        // Only the allowed card networks are read here, and every other field of the request is
        // ignored; the answer comes from the static set that setWalletCards fills, unlike the real
        // client, which answers from the device's Google Pay setup.
        List<Integer> allowed = request.values.getIntegerArrayList("allowedCardNetworks");
        if (allowed == null || allowed.isEmpty()) {
            return Tasks.forResult(!walletCards.isEmpty());
        }
        List<Integer> held = new ArrayList<>(allowed);
        held.retainAll(walletCards);
        return Tasks.forResult(!held.isEmpty());
    }

    /** Fails with a resolution that opens the payment sheet for the request. */
    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        Intent sheet = new Intent(ACTION_PAYMENT_SHEET).putExtras(request.values)
                .putExtra("environment", environment);
        PendingIntent resolution = PendingIntent.getActivity(context, 0, sheet,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // This stub always fails with RESOLUTION_REQUIRED, so a caller must always launch the
        // resolution. The real client may also complete the task with PaymentData directly.
        return Tasks.forException(new ResolvableApiException(
                new Status(CommonStatusCodes.RESOLUTION_REQUIRED, null, resolution)));
    }
}
