/*
 * Orders SubscriptionsModel items alphabetically by their text, ignoring case by lowercasing both
 * strings before comparing them.
 */
package com.obrovan.ajt.helpers;

import com.obrovan.ajt.model.SubscriptionsModel;

import java.util.Comparator;

public class SubscriptionComparator implements Comparator<SubscriptionsModel> {
    @Override
    public int compare(SubscriptionsModel o1, SubscriptionsModel o2) {
        return o1.getTxt().toLowerCase().compareTo(o2.getTxt().toLowerCase());
    }
}
