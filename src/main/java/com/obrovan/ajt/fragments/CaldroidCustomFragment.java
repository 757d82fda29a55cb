/*
 * Extends the Caldroid calendar fragment so every month grid is built by CalendarCustomAdapter,
 * which gets the library's caldroid data and extra data plus the holiday map given at
 * construction. It also adds two helpers: one turns a drawable resource id into a per-date
 * background, and one restyles the month title.
 */
package com.obrovan.ajt.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;

import com.obrovan.ajt.adapter.CalendarCustomAdapter;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;

import java.util.Date;
import java.util.HashMap;

public class CaldroidCustomFragment extends CaldroidFragment {
    public static int selectedBackgroundDrawable = -1;
    public static int selectedTextColor = Color.BLACK;

    /**
     * Left null by the no-argument constructor and passed as is to each new grid adapter.
     */
    HashMap<String, String> hmHolidays;
    public CaldroidCustomFragment() {
    }

    public CaldroidCustomFragment(HashMap<String, String> hmHolidays) {
        this.hmHolidays = hmHolidays;
    }

    @Override
    public CaldroidGridAdapter getNewDatesGridAdapter(int month, int year) {
        // Create CaldroidGridAdapter
        return new CalendarCustomAdapter(getActivity(), month, year,
                (HashMap) getCaldroidData(), (HashMap) extraData, hmHolidays);
    }

    public void setBackgroundResourceForDate(Context context, int resource, Date date) {
        // Resolves the resource through the given context, then hands the drawable to the
        // library's per-date background map.
        setBackgroundDrawableForDate(ContextCompat.getDrawable(context, resource), date);
    }

    public void setTitleTypeface(Typeface typeface) {
        // The title view can be null, for example before the fragment's view exists, so the
        // typeface is then skipped.
        if (getMonthTitleTextView() != null) {
            getMonthTitleTextView().setTypeface(typeface);
        }
    }
    
}
