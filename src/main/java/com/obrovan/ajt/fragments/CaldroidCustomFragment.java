package com.obrovan.ajt.fragments;

import com.obrovan.ajt.adapter.CalendarCustomAdapter;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;

import java.util.HashMap;

public class CaldroidCustomFragment extends CaldroidFragment {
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
    
}
