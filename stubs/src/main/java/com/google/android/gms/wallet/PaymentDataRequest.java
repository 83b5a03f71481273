/*
 * Stand-in for Google Pay's wallet API, which is not served here: the payment data request. Its values
 * keep what the builder was given, the parts' values as Bundles under the setters' names.
 */
package com.google.android.gms.wallet;

import android.os.Bundle;

public final class PaymentDataRequest {
    /**
     * Values stay only in this Bundle, with each part's Bundle nested under its setter's name; the
     * public PaymentDataRequest has getters such as getTransactionInfo and fromJson, which this
     * stub lacks.
     */
    final Bundle values = new Bundle();

    private PaymentDataRequest() {}

    public static Builder newBuilder() {
        return new PaymentDataRequest().new Builder();
    }

    public final class Builder {
        public Builder addAllowedPaymentMethod(int paymentMethod) {
            Values.add(values, "allowedPaymentMethods", paymentMethod);
            return this;
        }

        public Builder setShippingAddressRequired(boolean required) {
            values.putBoolean("shippingAddressRequired", required);
            return this;
        }

        public Builder setEmailRequired(boolean required) {
            values.putBoolean("emailRequired", required);
            return this;
        }

        public Builder setPhoneNumberRequired(boolean required) {
            values.putBoolean("phoneNumberRequired", required);
            return this;
        }

        public Builder setTransactionInfo(TransactionInfo transactionInfo) {
            values.putBundle("transactionInfo", transactionInfo.values);
            return this;
        }

        public Builder setCardRequirements(CardRequirements cardRequirements) {
            values.putBundle("cardRequirements", cardRequirements.values);
            return this;
        }

        public Builder setShippingAddressRequirements(ShippingAddressRequirements requirements) {
            values.putBundle("shippingAddressRequirements", requirements.values);
            return this;
        }

        public Builder setPaymentMethodTokenizationParameters(
                PaymentMethodTokenizationParameters parameters) {
            values.putBundle("paymentMethodTokenizationParameters", parameters.values);
            return this;
        }

        public PaymentDataRequest build() {
            return PaymentDataRequest.this;
        }
    }
}
