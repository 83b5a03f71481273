/*
 * Stand-in for Google Pay's wallet API, which is not served here: the ready-to-pay request. Its values
 * keep what the builder was given.
 */
package com.google.android.gms.wallet;

import android.os.Bundle;

public final class IsReadyToPayRequest {
    /**
     * Values stay only in this Bundle; the public class also has getters and fromJson, which this
     * stub lacks.
     */
    final Bundle values = new Bundle();

    private IsReadyToPayRequest() {}

    public static Builder newBuilder() {
        return new IsReadyToPayRequest().new Builder();
    }

    public final class Builder {
        public Builder setExistingPaymentMethodRequired(boolean required) {
            values.putBoolean("existingPaymentMethodRequired", required);
            return this;
        }

        public Builder addAllowedPaymentMethod(int paymentMethod) {
            Values.add(values, "allowedPaymentMethods", paymentMethod);
            return this;
        }

        public Builder addAllowedCardNetwork(int cardNetwork) {
            Values.add(values, "allowedCardNetworks", cardNetwork);
            return this;
        }

        public IsReadyToPayRequest build() {
            return IsReadyToPayRequest.this;
        }
    }
}
