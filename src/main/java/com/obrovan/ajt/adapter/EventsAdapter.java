/*
 * Feeds a list view with event rows and banner rows drawn from one list of NewsModel entries: an
 * entry with a non-null banner becomes a clickable banner image, and any other entry becomes an
 * event card with image, title, date and address. setFilter can narrow the rows to entries whose
 * source is in a given list. While that narrowed copy exists, getCount, getItem and getView read
 * it instead of the full list. setPreloadStatus(true) adds a trailing spinner row, but only when
 * no filter is set, and addData appends pages and refreshes lastLoadedId.
 */
package com.obrovan.ajt.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import com.obrovan.ajt.custom_view.DynamicImageView;
import com.obrovan.ajt.helpers.LogUtil;
import com.obrovan.ajt.model.Banner;
import com.obrovan.ajt.model.NewsModel;
import com.obrovan.ajt.parse.DateParser;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class EventsAdapter extends BaseAdapter {
    /**
     * View type codes returned by getItemViewType; getView branches on BANNER and treats every
     * other code as an event row.
     */
    private static final int NEWS = 0;
    private static final int BANNER = 1;
    Context context;
    /**
     * When true and no filter is set, getCount reports one extra position past the last entry, and
     * getView draws a progress spinner there.
     */
    boolean isLoad = false;
    /**
     * Id of the last entry without a banner; stays "0" until a list holding at least one such
     * entry has been scanned.
     */
    public String lastLoadedId = "0";
    List<NewsModel> listNews;
    /**
     * Null means no filter. Built only in setFilter, so entries appended later by addData stay out
     * of it until setFilter runs again.
     */
    List<NewsModel> listNewsFilter;
    List<String> filter;

    public EventsAdapter(List<NewsModel> listNews, Context context) {
        this.listNews = listNews;
        this.context = context;
        // Computes lastLoadedId from the initial entries, so listNews must not be null here.
        setLastLoadedId();
    }

    public List<NewsModel> getData() {
        return this.listNews;
    }

    public void setFilter(List<String> filter) {
        // A null or empty filter clears filtering; otherwise entries whose getSource() is
        // contained in the list are kept in their original order, e.g. filter [a] over sources a,
        // b, a keeps the first and third entries.
        if (filter == null || filter.size() <= 0) {
            listNewsFilter = null;
            this.filter = null;
        } else {
            this.filter = filter;
            listNewsFilter = new ArrayList<>();
            for (int i = 0; i < listNews.size(); i++) {
                if (filter.contains(listNews.get(i).getSource())) {
                    listNewsFilter.add(listNews.get(i));
                }
            }
        }
    }

    @Override
    public int getCount() {
        if (listNewsFilter != null) {
            return listNewsFilter.size();
        } else if (listNews != null) {
            // The spinner slot counts only without a filter: 10 entries with isLoad true give 11
            // rows, while a filter with 4 matches gives 4 whatever isLoad is.
            if (isLoad)
                return listNews.size() + 1;
            return listNews.size();
        } else
            return 0;
    }

    @Override
    public NewsModel getItem(int i) {
        if (listNewsFilter != null) {
            return listNewsFilter.get(i);
        } else if (listNews != null)
            return listNews.get(i);
        else
            return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public boolean getPreloadStatus(){
        return isLoad;
    }

    public void setPreloadStatus(boolean isLoad) {
        this.isLoad = isLoad;
    }

    public void addData(List<NewsModel> listNews) {
        // Appends in order to the adapter's own list without notifying the view; the following
        // setLastLoadedId call moves the id past the new page.
        for (int i = 0; i < listNews.size(); i++) {
            this.listNews.add(listNews.get(i));
        }
        setLastLoadedId();
    }

    private void setLastLoadedId() {
        // Walks backwards and stops at the first entry without a banner; if the list is empty or
        // every entry is a banner, lastLoadedId keeps its previous value.
        for (int i = this.listNews.size() - 1; i >= 0; i--) {
            NewsModel newsModel =  this.listNews.get(i);
            if (newsModel.getBanner() == null) {
                lastLoadedId = newsModel.getId();
                break;
            }
        }
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        int type = getItemViewType(i);
        View v = null;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (type == BANNER) {
            // The spinner check is repeated here because getItemViewType clamps the spinner
            // position to the last entry, so that position is typed BANNER whenever the last entry
            // is a banner.
            if (isLoad && listNewsFilter == null && i == getCount() - 1) {
                LinearLayout container = new LinearLayout(context);
                container.setGravity(Gravity.CENTER_HORIZONTAL);
                ProgressBar progressBar = new ProgressBar(context);
                container.addView(progressBar);
                return container;
            }
            View bannerNewsView = inflater.inflate(R.layout.cell_banner_news_list, viewGroup, false);
            DynamicImageView imageView = bannerNewsView.findViewById(R.id.iv_banner);
            final Banner banner = listNewsFilter != null ? listNewsFilter.get(i).getBanner() : listNews.get(i).getBanner();
            Picasso.get().load(banner.getBannerImage()).placeholder(R.drawable.ic_stub_prop).into(imageView);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any exception while building or starting the view intent, such as a null
                    // banner URL or no app able to open it, is caught and printed so a tap does
                    // not end the app.
                    try {
                        String url = banner.getBannerUrl();
                        if (!url.startsWith("http://") && !url.startsWith("https://"))
                            url = "http://" + url;
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        context.startActivity(browserIntent);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            return bannerNewsView;
        }
        if (isLoad && listNewsFilter == null && i == getCount() - 1) {
            LinearLayout container = new LinearLayout(context);
            container.setGravity(Gravity.CENTER_HORIZONTAL);
            ProgressBar progressBar = new ProgressBar(context);
            container.addView(progressBar);
            return container;
        }
        v = inflater.inflate(R.layout.cell_event_list, viewGroup, false);
        final ImageView image = v.findViewById(R.id.cellEventImg);
        final TextView cellEventTitle = v.findViewById(R.id.cellEventTitle);
        final TextView cellEventDate = v.findViewById(R.id.cellEventDate);
        final TextView cellEventAddress = v.findViewById(R.id.cellEventAddress);
        // Filtered rows use the ic_stub_prop placeholder and set the title colour; unfiltered rows
        // use ic_event_back and keep the layout's colour.
        if (listNewsFilter != null) {
            Picasso.get().load(listNewsFilter.get(i).getImg()).placeholder(R.drawable.ic_stub_prop).into(image);
            cellEventDate.setTypeface(Constants.PFSquareSansPro_Bold);
            cellEventTitle.setTypeface(Constants.PFSquareSansPro_Bold);
            cellEventAddress.setTypeface(Constants.PFSquareSansPro_Bold);
            cellEventTitle.setText(listNewsFilter.get(i).getTitle());
            // Chooses the app's R.color.black for entries titled with the without_title string and
            // the platform black for all others.
            cellEventTitle.setTextColor(listNewsFilter.get(i).getTitle().equals(context.getString(R.string.without_title)) ?
                    context.getResources().getColor(R.color.black) :
                    context.getResources().getColor(android.R.color.black));
            // A date that DateParser cannot convert is only logged, and the date view keeps its
            // layout text.
            try {
                cellEventDate.setText(DateParser.convertDate(listNewsFilter.get(i).getEventDate()));
            } catch (Exception ex) {
                LogUtil.e("errorTag", "Error: " + ex.toString());
            }
            cellEventAddress.setText(listNewsFilter.get(i).getEvent_address());
        } else {
            Picasso.get().load(listNews.get(i).getImg()).placeholder(R.drawable.ic_event_back).into(image);
            cellEventDate.setTypeface(Constants.PFSquareSansPro_Bold);
            cellEventTitle.setTypeface(Constants.PFSquareSansPro_Bold);
            cellEventAddress.setTypeface(Constants.PFSquareSansPro_Bold);
            cellEventTitle.setText(listNews.get(i).getTitle());
            try {
                cellEventDate.setText(DateParser.convertDate(listNews.get(i).getEventDate()));
            } catch (Exception ex) {
                LogUtil.e("errorTag", "Error: " + ex.toString());
            }
            cellEventAddress.setText(listNews.get(i).getEvent_address());
        }
        return v;
    }

    @Override
    public int getItemViewType(int i) {
        // Clamps i into 0..size-1. The progress row position, which equals listNews.size(), then
        // reads the last item instead of throwing. With an empty list the progress row is NEWS.
        if (i > listNews.size() - 1)
            i = listNews.size() - 1;
        if (i < 0)
            return NEWS;
        // getItem reads the filtered list when one is set, so the type follows the entry actually
        // drawn at this position.
        if (getItem(i).getBanner() != null)
            return BANNER;
        else
            return NEWS;
    }
}
