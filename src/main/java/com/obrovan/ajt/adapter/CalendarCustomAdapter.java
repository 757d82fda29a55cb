/*
 * Draws each day cell of a Caldroid month grid, showing the Gregorian day number and beneath it
 * either a holiday name or a Hebrew date string. getView converts the cell's date with
 * CalendarUtil.gregorian2Jewish and looks up the resulting month and day in the holiday map given
 * to the second constructor. When there is no map or no match, it falls back to
 * DateParser.getConvertedHebDate. Colours and backgrounds come from grid state held by
 * CaldroidGridAdapter (displayed month, min and max dates, disabled and selected dates, today) and
 * are applied in a fixed order, so later states override earlier ones.
 */
package com.obrovan.ajt.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.obrovan.ajt.R;
import com.obrovan.ajt.fragments.CaldroidCustomFragment;
import com.obrovan.ajt.helpers.CalendarUtil;
import com.obrovan.ajt.helpers.GeneralCalendarDate;
import com.obrovan.ajt.parse.DateParser;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;

import hirondelle.date4j.DateTime;

import java.util.HashMap;

public class CalendarCustomAdapter extends CaldroidGridAdapter {


    public CalendarCustomAdapter(Context context, int month, int year, HashMap<String, Object> caldroidData, HashMap<String, Object> extraData) {
        super(context, month, year, caldroidData, extraData);
    }

    /**
     * Keyed by the converted month and day joined with a dot. It stays null when the first
     * constructor is used, so every cell then shows the converted date instead of a holiday name.
     */
    HashMap<String, String> hmHolidays;

    public CalendarCustomAdapter(Context context, int month, int year, HashMap<String, Object> caldroidData, HashMap<String, Object> extraData, HashMap<String, String> hmHolidays) {
        super(context, month, year, caldroidData, extraData);
        this.hmHolidays = hmHolidays;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled cell keeps whatever colours and background the previous date gave it, which
        // is why every style below is set on each call rather than only when it differs.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.custom_cell, null);
        }

        AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        convertView.setLayoutParams(params);


        // Padding is captured before any background change because setting a background resource
        // can replace the view's padding with the drawable's own; it is put back near the end.
        int paddingTop = convertView.getPaddingTop();
        int paddingLeft = convertView.getPaddingLeft();
        int paddingBottom = convertView.getPaddingBottom();
        int paddingRight = convertView.getPaddingRight();

        TextView tv1 = convertView.findViewById(R.id.calendar_tv);
        TextView cev = convertView.findViewById(R.id.calendar_cev);
        // Set color of the dates in previous / next month
        tv1.setTextColor(Color.BLACK);

        DateTime dateTime = this.datetimeList.get(position);

        Resources resources = context.getResources();

        // Days from neighbouring months that fill out the grid are greyed, though the disabled and
        // selected steps below may still override this colour.
        if (dateTime.getMonth() != month) {
            tv1.setTextColor(resources
                    .getColor(R.color.caldroid_darker_gray));
        }

        boolean shouldResetDiabledView = false;
        boolean shouldResetSelectedView = false;

        // Customize for disabled dates and date outside min/max dates
        if ((minDateTime != null && dateTime.lt(minDateTime))
                || (maxDateTime != null && dateTime.gt(maxDateTime))
                || (disableDates != null && disableDates.indexOf(dateTime) != -1)) {

            tv1.setTextColor(CaldroidFragment.disabledTextColor);
            if (CaldroidFragment.disabledBackgroundDrawable == -1) {
                convertView.setBackgroundResource(R.drawable.disable_cell);
            } else {
                convertView.setBackgroundResource(CaldroidFragment.disabledBackgroundDrawable);
            }

            // Today keeps a distinct background even when disabled, replacing the disabled
            // drawable chosen just above.
            if (dateTime.equals(getToday())) {
                convertView.setBackgroundResource(R.drawable.red_border_gray_bg);
            }

        } else {
            shouldResetDiabledView = true;
        }

        // Customize for selected dates
        if (selectedDates != null && selectedDates.indexOf(dateTime) != -1) {
            if (CaldroidCustomFragment.selectedBackgroundDrawable != -1) {
                convertView

                        .setBackgroundResource(CaldroidCustomFragment.selectedBackgroundDrawable);
            } else {
                convertView.setBackgroundColor(resources
                        .getColor(R.color.caldroid_sky_blue));
            }

            tv1.setTextColor(CaldroidCustomFragment.selectedTextColor);

        } else {
            shouldResetSelectedView = true;
        }

        // Only a date that is neither disabled nor selected reaches here. Without this reset, a
        // recycled cell would keep a previous date's disabled or selected background.
        if (shouldResetDiabledView && shouldResetSelectedView) {
            // Customize for today
            if (dateTime.equals(getToday())) {
                convertView.setBackgroundResource(R.drawable.red_border);
            } else {
                convertView.setBackgroundResource(R.drawable.cell_bg);
            }
        }

        GeneralCalendarDate inputIvrDate = new GeneralCalendarDate(dateTime.getYear(), dateTime.getMonth(), dateTime.getDay());
        GeneralCalendarDate outputIvrDate = CalendarUtil.gregorian2Jewish(inputIvrDate);

        boolean isHoliday = false;
        if (hmHolidays != null) {
            // The key is the converted month, a dot and the day, so month 7 and day 15 look up
            // "7.15". A hit sets isHoliday, so the Hebrew date below does not overwrite the
            // holiday name.
            if (hmHolidays.containsKey(outputIvrDate.getMonth() + "." + outputIvrDate.getDay())) {
                cev.setText(hmHolidays.get(outputIvrDate.getMonth() + "." + outputIvrDate.getDay()));
                isHoliday = true;
            }
        }

        if (!isHoliday) {
            cev.setText(DateParser.getConvertedHebDate(outputIvrDate.getYear(), outputIvrDate.getMonth(), outputIvrDate.getDay()));
        }

        // Concatenating with an empty string turns the day number into text, e.g. 5 becomes "5".
        tv1.setText("" + dateTime.getDay());

        // Restore the padding saved before the background was changed
        convertView.setPadding(paddingLeft, paddingTop, paddingRight,
                paddingBottom);

        // Set custom color if required
        setCustomResources(dateTime, convertView, tv1);
        return convertView;
    }
}
