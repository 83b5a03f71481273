/*
 * Stand-in for Google Pay's wallet API, which is not served here: the payment sheet's OK result. Whoever
 * answers the sheet puts into the result intent the extras "googleTransactionId" and "token"
 * (Strings), "cardNetwork" (a network name such as "VISA") and "cardClass" (an int), and the
 * addresses "billingAddress" and "shippingAddress" (Bundles, read by UserAddress).
 */
package com.google.android.gms.wallet;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.identity.intents.model.UserAddress;

public final class PaymentData {
    private final Bundle values;

    private PaymentData(Bundle values) {
        this.values = values;
    }

    public static PaymentData getFromIntent(Intent data) {
        // Here any intent with extras gives a PaymentData; the public class gives one only when
        // the intent carries a parcelled PaymentData.
        return data == null || data.getExtras() == null ? null : new PaymentData(data.getExtras());
    }

    public String getGoogleTransactionId() {
        return values.getString("googleTransactionId");
    }

    public PaymentMethodToken getPaymentMethodToken() {
        String token = values.getString("token");
        return token == null ? null : new PaymentMethodToken(token);
    }

    public CardInfo getCardInfo() {
        String network = values.getString("cardNetwork");
        return network == null ? null : new CardInfo(network,
                values.getInt("cardClass", WalletConstants.CARD_CLASS_UNKNOWN),
                UserAddress.fromBundle(values.getBundle("billingAddress")));
    }

    public UserAddress getShippingAddress() {
        return UserAddress.fromBundle(values.getBundle("shippingAddress"));
    }
}
