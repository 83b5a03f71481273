/*
 * Stand-in for Google Pay's wallet API, which is not served here: the transaction of a payment data
 * request. Its values keep what the builder was given.
 */
package com.google.android.gms.wallet;

import android.os.Bundle;

public final class TransactionInfo {
    final Bundle values = new Bundle();

    private TransactionInfo() {}

    public static Builder newBuilder() {
        return new TransactionInfo().new Builder();
    }

    public final class Builder {
        public Builder setCurrencyCode(String currencyCode) {
            values.putString("currencyCode", currencyCode);
            return this;
        }

        public Builder setTotalPrice(String totalPrice) {
            values.putString("totalPrice", totalPrice);
            return this;
        }

        public Builder setTotalPriceStatus(int totalPriceStatus) {
            values.putInt("totalPriceStatus", totalPriceStatus);
            return this;
        }

        public TransactionInfo build() {
            return TransactionInfo.this;
        }
    }
}
