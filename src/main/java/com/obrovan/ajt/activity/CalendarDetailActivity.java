/*
 * Calendar screen whose action bar is replaced by a custom layout with an upper-cased calendar
 * title and a back control.
 */
package com.obrovan.ajt.activity;

import android.app.ActionBar;
import android.widget.TextView;

import com.obrovan.ajt.R;
import com.obrovan.ajt.constants.Constants;

public class CalendarDetailActivity extends CalendarActivity {
    ActionBar actionBar;

    @Override
    public void initActionBar() {
        actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setCustomView(R.layout.custom_action_bar_calendar_details);
        actionBar.setDisplayShowCustomEnabled(true);
        ((TextView) actionBar.getCustomView().findViewById(R.id.actionBarDetailTitle))
                .setTypeface(Constants.PFSquareSansPro_Regular);
        ((TextView) actionBar.getCustomView().findViewById(R.id.actionBarDetailTitle)).
                setText(getString(R.string.title_calendar).toUpperCase());
        // CalendarActivity.onCreate calls initActionBar, so this layout is in place before the
        // progress bar lookup.
        actionBar.getCustomView().findViewById(R.id.actionBarDetailBack).setOnClickListener(v -> onBackPressed());
    }
}
