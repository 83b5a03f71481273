/*
 * Stand-in for Google Pay's wallet API, which is not served here: the shipping address requirements of a
 * payment data request. Its values keep what the builder was given.
 */
package com.google.android.gms.wallet;

import android.os.Bundle;

import java.util.ArrayList;

public final class ShippingAddressRequirements {
    final Bundle values = new Bundle();

    private ShippingAddressRequirements() {
        values.putStringArrayList("allowedCountryCodes", new ArrayList<>());
    }

    public static Builder newBuilder() {
        return new ShippingAddressRequirements().new Builder();
    }

    public final class Builder {
        public Builder addAllowedCountryCode(String countryCode) {
            values.getStringArrayList("allowedCountryCodes").add(countryCode);
            return this;
        }

        public ShippingAddressRequirements build() {
            return ShippingAddressRequirements.this;
        }
    }
}
