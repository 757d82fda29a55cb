package com.obrovan.ajt.model;

/**
 * A source or tag the user can subscribe to; toggle tells whether the user is subscribed.
 */
public class SubscriptionsModel {
    private final String id;
    private final String txt;
    private final boolean toggle;

    public SubscriptionsModel(String id, String txt, boolean toggle) {
        this.id = id;
        this.txt = txt;
        this.toggle = toggle;
    }

    public String getId() {
        return id;
    }

    public String getTxt() {
        return txt;
    }

    public boolean isToggle() {
        return toggle;
    }
}
