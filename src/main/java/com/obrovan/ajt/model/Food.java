package com.obrovan.ajt.model;

/**
 * Food preference of the questionnaire. The ordinal is what the server stores in "food": keep
 * this order.
 */
public enum Food {
    WithoutPreference,
    Kosher,
    Vegetarian,
    Vegan,
    GlutenFree,
    LactoFree
}
