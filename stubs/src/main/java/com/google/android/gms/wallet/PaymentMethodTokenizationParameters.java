/*
 * Stand-in for Google Pay's wallet API, which is not served here: the tokenization parameters of a
 * payment data request. Its values keep the tokenization type and, as the Bundle "parameters",
 * the parameters that the builder was given.
 */
package com.google.android.gms.wallet;

import android.os.Bundle;

public final class PaymentMethodTokenizationParameters {
    final Bundle values = new Bundle();
    private final Bundle parameters = new Bundle();

    private PaymentMethodTokenizationParameters() {
        values.putBundle("parameters", parameters);
    }

    public static Builder newBuilder() {
        return new PaymentMethodTokenizationParameters().new Builder();
    }

    public final class Builder {
        public Builder setPaymentMethodTokenizationType(int tokenizationType) {
            values.putInt("paymentMethodTokenizationType", tokenizationType);
            return this;
        }

        public Builder addParameter(String name, String value) {
            parameters.putString(name, value);
            return this;
        }

        public PaymentMethodTokenizationParameters build() {
            return PaymentMethodTokenizationParameters.this;
        }
    }
}
