/*
 * Stand-in for Google Pay's address, which is not served here: an address read from a Bundle whose
 * keys are the getters' names without "get" ("name", "address1", "postalCode", "isPostBox", …).
 * A line or field that is not given reads as empty.
 */
package com.google.android.gms.identity.intents.model;

import android.os.Bundle;

public final class UserAddress {
    private final Bundle values;

    private UserAddress(Bundle values) {
        this.values = values;
    }

    /**
     * The public UserAddress is read with fromIntent and is Parcelable; this stub offers neither,
     * and it is built from a Bundle, where a null Bundle gives null.
     */
    public static UserAddress fromBundle(Bundle values) {
        return values == null ? null : new UserAddress(values);
    }

    public String getName() {
        return values.getString("name", "");
    }

    public String getPhoneNumber() {
        return values.getString("phoneNumber", "");
    }

    public String getEmailAddress() {
        return values.getString("emailAddress", "");
    }

    public String getPostalCode() {
        return values.getString("postalCode", "");
    }

    public String getCountryCode() {
        return values.getString("countryCode", "");
    }

    public String getAdministrativeArea() {
        return values.getString("administrativeArea", "");
    }

    public String getLocality() {
        return values.getString("locality", "");
    }

    public String getAddress1() {
        return values.getString("address1", "");
    }

    public String getAddress2() {
        return values.getString("address2", "");
    }

    public String getAddress3() {
        return values.getString("address3", "");
    }

    public String getAddress4() {
        return values.getString("address4", "");
    }

    public String getAddress5() {
        return values.getString("address5", "");
    }

    public String getSortingCode() {
        return values.getString("sortingCode", "");
    }

    public String getCompanyName() {
        return values.getString("companyName", "");
    }

    public boolean isPostBox() {
        return values.getBoolean("isPostBox");
    }
}
