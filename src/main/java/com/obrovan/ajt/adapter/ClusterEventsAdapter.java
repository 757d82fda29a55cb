/*
 * Feeds a list of NewsModel rows to a list widget, with an optional spinner row appended for
 * paging. While setPreloadStatus(true) is in effect, getCount reports one extra position and
 * getView returns a centred ProgressBar for that last position instead of a news row. addData
 * appends a further page to the same list the adapter was built with. Each news row is inflated
 * fresh and filled according to the item's id: "-1" and "-2" arrange the title, address and link
 * text in their own ways, and any other id shows a formatted event date.
 */
package com.obrovan.ajt.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obrovan.ajt.R;
import com.obrovan.ajt.constants.Constants;
import com.obrovan.ajt.helpers.LogUtil;
import com.obrovan.ajt.model.NewsModel;
import com.obrovan.ajt.parse.DateParser;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ClusterEventsAdapter extends BaseAdapter {

    Context context;

    /**
     * The caller's list is stored by reference, so addData and any outside change to that list
     * alter what the adapter shows.
     */
    List<NewsModel> listNews;

    /**
     * When true, the last position is a loading row rather than data. For example, 10 items give a
     * count of 11, and position 10 draws the spinner.
     */
    boolean isLoad = false;

    public ClusterEventsAdapter(List<NewsModel> listNews, Context context) {
        this.listNews = listNews;
        this.context = context;
    }

    /**
     * Returns the backing list itself, including items appended by addData.
     */
    public List<NewsModel> getData(){
        return listNews;
    }

    public int getCount() {

        if (listNews != null) {
            if(isLoad){
                return listNews.size() + 1;
            }else{
                 return listNews.size();
            }
        }

        return 0;
    }

    public NewsModel getItem(int position) {

        if (listNews != null) {
            return listNews.get(position);
        }

        return null;
    }

    public boolean getPreloadStatus(){
        return isLoad;
    }

    public void setPreloadStatus(boolean isLoad){
        this.isLoad = isLoad;
    }

    /**
     * Appends items one by one to the stored list, so it needs the adapter to have been built with
     * a non-null, modifiable list. Observers are not notified here.
     */
    public void addData(List<NewsModel> listNews){
        for (int i = 0; i < listNews.size(); i++){
            this.listNews.add(listNews.get(i));
        }
    }

    /**
     * Ids are just positions, so a row's id changes when items are inserted before it.
     */
    public long getItemId(int position) {
        return position;
    }


    public View getView(int position, View convertView, ViewGroup parent) {

        // getCount already includes the extra row, so getCount() - 1 is the spinner position only
        // while isLoad is true. The spinner view is built anew each time, and convertView is not
        // used.
        if(isLoad && position == getCount() - 1){
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            ProgressBar progressBar = new ProgressBar(context);
            linearLayout.addView(progressBar);
            return linearLayout;
        }else {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A fresh row is inflated on every call and convertView is ignored, so the visibility
            // and colour changes below never carry over to another item.
            convertView = inflater.inflate(R.layout.cell_cluster_event_list, parent, false);

            ImageView imageView = convertView.findViewById(R.id.cellEventImg);
            TextView title = convertView.findViewById(R.id.cellEventTitle);
            TextView date = convertView.findViewById(R.id.cellEventAddress);
            TextView address = convertView.findViewById(R.id.cellEventLink);

            Picasso.get()
                    .load(listNews.get(position).getImg())
                    .placeholder(R.drawable.ic_event_back)
                    .into(imageView);

            date.setTypeface(Constants.PFSquareSansPro_Bold);
            title.setTypeface(Constants.PFSquareSansPro_Bold);
            address.setTypeface(Constants.PFSquareSansPro_Regular);

            //check the common news like a calendar news or just news
            if (listNews != null) {
                // The two sentinel ids arrange the same three text views differently. For "-2",
                // the view named date shows the event address and the view named address shows the
                // item text.
                if (listNews.get(position).getId().equals("-1") || listNews.get(position).getId().equals("-2")) {

                    if (listNews.get(position).getId().equals("-1")) {

                        title.setText(listNews.get(position).getTitle());

                        if(listNews.get(position).getTitle().equals(context.getString(R.string.without_title))){
                            title.setTextColor(context.getResources().getColor(R.color.black));
                        }else {
                            title.setTextColor(context.getResources().getColor(android.R.color.black));
                        }

                        // For "-1", the date line is always hidden, and the address line appears
                        // only when the address is non-null and non-empty.
                        date.setVisibility(View.GONE);

                        if(listNews.get(position).getEvent_address() != null && !listNews.get(position).getEvent_address().equals("")){
                            address.setVisibility(View.VISIBLE);
                        }else{
                            address.setVisibility(View.GONE);
                        }

                        address.setText(listNews.get(position).getEvent_address());

                    } else if (listNews.get(position).getId().equals("-2")) {

                        title.setText(listNews.get(position).getTitle());

                        if(listNews.get(position).getTitle().equals(context.getString(R.string.without_title))){
                            title.setTextColor(context.getResources().getColor(R.color.black));
                        }else {
                            title.setTextColor(context.getResources().getColor(android.R.color.black));
                        }

                        date.setText(listNews.get(position).getEvent_address());

                        // Wraps the item text in u tags so Html.fromHtml renders it underlined. It
                        // is coloured blue, and any compound drawables from the layout are
                        // removed.
                        address.setText(Html.fromHtml("<u>" + listNews.get(position).getTxt() + "</u>"));
                        address.setTextColor(Color.BLUE);
                        address.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }

                } else {

                    title.setText(listNews.get(position).getTitle());

                    if(listNews.get(position).getTitle().equals(context.getString(R.string.without_title))){
                        title.setTextColor(context.getResources().getColor(R.color.black));
                    }else {
                        title.setTextColor(context.getResources().getColor(android.R.color.black));
                    }

                    // If DateParser.convertDate throws, the error is logged and the date view
                    // keeps whatever text the layout gave it, so one bad date does not break the
                    // list.
                    try {
                        date.setText(DateParser.convertDate(listNews.get(position).getEventDate()));
                    } catch (Exception e) {
                        LogUtil.e("errorTag", "Error: " + e.toString());
                    }

                    address.setText(listNews.get(position).getEvent_address());
                }
            }

            return convertView;
        }
    }

    /**
     * A span that draws its text blue and underlined, holding the string it was created with.
     */
    class POIClickableSpan extends ClickableSpan {
        String clicked;

        public POIClickableSpan(String clicked) {
            this.clicked = clicked;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(Color.BLUE);
            ds.setUnderlineText(true);
        }

        @Override
        public void onClick(View widget) {

        }
    }

}
