/*
 * Stand-in for Google Pay's wallet API, which is not served here: the chosen card.
 */
package com.google.android.gms.wallet;

import com.google.android.gms.identity.intents.model.UserAddress;

/**
 * The public CardInfo also gives a card description and details, which this stub lacks.
 */
public final class CardInfo {
    private final String cardNetwork;
    private final int cardClass;
    private final UserAddress billingAddress;

    CardInfo(String cardNetwork, int cardClass, UserAddress billingAddress) {
        this.cardNetwork = cardNetwork;
        this.cardClass = cardClass;
        this.billingAddress = billingAddress;
    }

    public String getCardNetwork() {
        return cardNetwork;
    }

    public int getCardClass() {
        return cardClass;
    }

    public UserAddress getBillingAddress() {
        return billingAddress;
    }
}
