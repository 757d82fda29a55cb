/*
 * Shows the About screen: the base class builds the layout, fonts and menu first, then this screen
 * sets its menu position and title and fills in a scrollable text block rendered from HTML.
 */
package com.obrovan.ajt.activity;

import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import com.obrovan.ajt.R;
import com.obrovan.ajt.constants.Constants;
import com.obrovan.ajt.helpers.Utils;

public class AboutActivity extends BaseActivity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMenuContentPosition(ABOUT);
        setActionBarTitle(getString(R.string.title_about_us).toUpperCase());

        TextView aboutText = findViewById(R.id.about_text);
        aboutText.setTypeface(Constants.PFSquareSansPro_Regular);
        aboutText.setMovementMethod(ScrollingMovementMethod.getInstance());
        // The text box takes 65% of the display height and scrolls inside it; for example, a
        // display height of 2000 gives 1300.
        int aboutTextHeight65 = (int)(Utils.getDisplayHeight() * 0.65);
        aboutText.setHeight(aboutTextHeight65);
        aboutText.setText(Html.fromHtml(getString(R.string.about_text)));

        ((TextView) findViewById(R.id.about_questions)).setTypeface(Constants.PFSquareSansPro_Regular);
        ((TextView) findViewById(R.id.about_email)).setTypeface(Constants.PFSquareSansPro_Regular);
    }

    @Override
    int getContentView() {
        return R.layout.about_activity;
    }

}
