/*
 * Lists calendar events, inflating a fresh cell_event_list row for each position and filling the
 * image, title, date and address from a NewsModel. An item with id "-1" is drawn as a bare centred
 * title, with the mask frame and all date and address views hidden. Id "-2" shows the title and
 * the raw getEvent_dt text without an address. Any other id shows a date formatted by
 * DateParser.convertDate plus the address. Picasso loads each item's image, showing a placeholder
 * until it arrives.
 */
package com.obrovan.ajt.adapter;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrovan.ajt.R;
import com.obrovan.ajt.constants.Constants;
import com.obrovan.ajt.helpers.LogUtil;
import com.obrovan.ajt.model.NewsModel;
import com.obrovan.ajt.parse.DateParser;
import com.squareup.picasso.Picasso;

import java.util.List;

public class DetailCalendarAdapter extends BaseAdapter {

    Context context;

    /**
     * Refers to the mask of the row most recently built by getView. It is overwritten on every
     * call, so it only describes the current row while getView is running.
     */
    FrameLayout frameLayout;

    /**
     * Stored by reference from the constructor, so changes to the caller's list show up in
     * getCount and getView.
     */
    private List<NewsModel> listEvents;

    public DetailCalendarAdapter(List<NewsModel> listEvents, Context context) {
        this.listEvents = listEvents;
        this.context = context;
    }

    public int getCount() {

        if (listEvents != null) {
            return listEvents.size();
        }

        return 0;
    }

    public NewsModel getItem(int position) {

        if (listEvents != null) {
            return listEvents.get(position);
        }

        return null;
    }

    public long getItemId(int position) {
        return position;
    }


    public View getView(int position, View convertView, ViewGroup parent) {


        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflating anew each time and ignoring convertView keeps one row's hidden views and
        // gravity change from leaking into another row.
        convertView = inflater.inflate(R.layout.cell_event_list, parent, false);

        frameLayout = convertView.findViewById(R.id.frameLayoutMask);

        AppCompatImageView imageView = convertView.findViewById(R.id.cellEventImg);
        TextView title = convertView.findViewById(R.id.cellEventTitle);
        TextView date = convertView.findViewById(R.id.cellEventDate);
        AppCompatImageView dateIcon = convertView.findViewById(R.id.cellEventDateIcon);
        TextView address = convertView.findViewById(R.id.cellEventAddress);
        AppCompatImageView addressIcon = convertView.findViewById(R.id.cellEventAddressIcon);

        Picasso.get()
                .load(listEvents.get(position).getImg())
                .placeholder(R.drawable.ic_event_back)
                .into(imageView);

        date.setTypeface(Constants.PFSquareSansPro_Bold);
        address.setTypeface(Constants.PFSquareSansPro_Bold);
        title.setTypeface(Constants.PFSquareSansPro_Bold);


        //check the common news like a calendar news or just news
        if (listEvents != null) {
            if (listEvents.get(position).getId().equals("-1") || listEvents.get(position).getId().equals("-2")) {

                if (listEvents.get(position).getId().equals("-1")) {

                    frameLayout.setVisibility(View.GONE);

                    title.setText(listEvents.get(position).getTitle());

                    title.setTypeface(Constants.PFSquareSansPro_Regular);

                    // The cast assumes the title's parent in the layout is a LinearLayout. The
                    // gravity is changed on the title's existing params object rather than on a
                    // new one.
                    LinearLayout.LayoutParams mParam = (LinearLayout.LayoutParams) title.getLayoutParams();
                    mParam.gravity = Gravity.CENTER;

                    date.setVisibility(View.GONE);
                    dateIcon.setVisibility(View.GONE);
                    address.setVisibility(View.GONE);
                    addressIcon.setVisibility(View.GONE);

                } else if (listEvents.get(position).getId().equals("-2")) {

                    frameLayout.setVisibility(View.VISIBLE);

                    String titleValue = listEvents.get(position).getTitle();
                    title.setText(titleValue);

                    // The date string is shown as given. A failure is logged, and the date view
                    // keeps its layout text.
                    try {
                        date.setText(listEvents.get(position).getEvent_dt());
                    } catch (Exception e) {
                        LogUtil.e("errorTag", "Error: " + e.toString());
                    }

                    // A "-2" row never shows an address, only the mask, title and date.
                    address.setVisibility(View.GONE);
                    addressIcon.setVisibility(View.GONE);
                }

            } else {

                frameLayout.setVisibility(View.VISIBLE);

                String titleValue = listEvents.get(position).getTitle();
                title.setText(titleValue);

                if(titleValue.equals(context.getString(R.string.without_title))){
                    title.setTextColor(context.getResources().getColor(R.color.black));
                }else {
                    title.setTextColor(context.getResources().getColor(android.R.color.black));
                }

                // A parsing failure in DateParser.convertDate is logged rather than thrown,
                // leaving the date view with its layout text while the rest of the row is still
                // filled.
                try {
                    date.setText(DateParser.convertDate(listEvents.get(position).getEventDate()));
                } catch (Exception e) {
                    LogUtil.e("errorTag", "Error: " + e.toString());
                }

                address.setText(listEvents.get(position).getEvent_address());
            }
        }

        return convertView;
    }
}
