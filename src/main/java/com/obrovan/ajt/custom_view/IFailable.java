/*
 * Contract for views that show an invalid state with onFail and leave it with onReset.
 */
package com.obrovan.ajt.custom_view;

public interface IFailable {
    void onFail();

    void onReset();
}
