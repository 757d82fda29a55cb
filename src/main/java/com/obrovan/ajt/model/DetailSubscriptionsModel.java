package com.obrovan.ajt.model;

/**
 * A subscription chip in the news detail; signed tells whether the user is subscribed.
 */
public class DetailSubscriptionsModel {
    private final String name;
    private final boolean signed;

    public DetailSubscriptionsModel(String name, boolean signed) {
        this.name = name;
        this.signed = signed;
    }

    public String getName() {
        return name;
    }

    public boolean isSigned() {
        return signed;
    }
}
