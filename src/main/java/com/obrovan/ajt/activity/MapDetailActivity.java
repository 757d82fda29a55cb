/*
 * Shows the map as a detail screen. It reuses MapActivity but replaces the action bar with a
 * custom view that has an uppercased map title and a back button wired to onBackPressed, and it
 * cuts the base setup down to setting the event map layout and loading fonts.
 */
package com.obrovan.ajt.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.widget.TextView;

import com.obrovan.ajt.R;
import com.obrovan.ajt.constants.Constants;

public class MapDetailActivity extends MapActivity {

    ActionBar actionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initActionBar() {
        actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setCustomView(R.layout.custom_action_bar_map_details);
        actionBar.setDisplayShowCustomEnabled(true);

        ((TextView) actionBar.getCustomView().findViewById(R.id.actionBarDetailTitle)).setTypeface(Constants.PFSquareSansPro_Regular);
        ((TextView) actionBar.getCustomView().findViewById(R.id.actionBarDetailTitle)).setText(getString(R.string.title_map).toUpperCase());

        actionBar.getCustomView().findViewById(R.id.actionBarDetailBack).setOnClickListener(view -> onBackPressed());
    }

    @Override
    public void initAllBase() {
        // This override does not call super, so the parent's base setup is replaced entirely by
        // these two steps.
        setContentView(getContentView());

        loadFonts();

    }

    @Override
    int getContentView() {
        return R.layout.fragment_event_map;
    }
}
