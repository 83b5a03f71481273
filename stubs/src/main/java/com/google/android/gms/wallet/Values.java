/*
 * Stand-in for Google Pay's wallet API, which is not served here: keeps what a request's builder was
 * given in the request's Bundle, under the builder method's name, so that it can be read back.
 */
package com.google.android.gms.wallet;

import android.os.Bundle;

import java.util.ArrayList;

final class Values {
    private Values() {}

    static void add(Bundle values, String key, int value) {
        ArrayList<Integer> list = values.getIntegerArrayList(key);
        if (list == null) {
            list = new ArrayList<>();
            values.putIntegerArrayList(key, list);
        }
        list.add(value);
    }
}
