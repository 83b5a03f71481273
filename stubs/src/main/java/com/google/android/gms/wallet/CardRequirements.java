/*
 * Stand-in for Google Pay's wallet API, which is not served here: the card requirements of a payment
 * data request. Its values keep what the builder was given.
 */
package com.google.android.gms.wallet;

import android.os.Bundle;

public final class CardRequirements {
    /**
     * Values stay only in this Bundle; the public class has getters such as
     * getAllowedCardNetworks, which this stub lacks.
     */
    final Bundle values = new Bundle();

    private CardRequirements() {}

    public static Builder newBuilder() {
        return new CardRequirements().new Builder();
    }

    public final class Builder {
        public Builder addAllowedCardNetwork(int cardNetwork) {
            Values.add(values, "allowedCardNetworks", cardNetwork);
            return this;
        }

        public Builder setAllowPrepaidCards(boolean allow) {
            values.putBoolean("allowPrepaidCards", allow);
            return this;
        }

        public Builder setBillingAddressFormat(int format) {
            values.putInt("billingAddressFormat", format);
            return this;
        }

        public Builder setBillingAddressRequired(boolean required) {
            values.putBoolean("billingAddressRequired", required);
            return this;
        }

        public CardRequirements build() {
            return CardRequirements.this;
        }
    }
}
