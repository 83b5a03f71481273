/*
 * Stand-in for Google Pay's wallet API, which is not served here: the token of the chosen payment method.
 */
package com.google.android.gms.wallet;

/**
 * The public class also has getPaymentMethodTokenizationType, which this stub lacks.
 */
public final class PaymentMethodToken {
    private final String token;

    PaymentMethodToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
