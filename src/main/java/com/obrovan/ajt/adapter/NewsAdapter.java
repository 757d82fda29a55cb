/*
 * Feeds a list view with news rows and banner rows drawn from one list of NewsModel entries: an
 * entry with a non-null banner becomes a clickable banner image, and any other entry becomes a
 * card with image, date, title, view count and comma-joined tags. setFilter can narrow the rows to
 * entries whose source is in a given list. While that narrowed copy exists, getCount, getItem and
 * getView read it instead of the full list. setPreloadStatus(true) adds a trailing spinner row
 * only when no filter is set, and addData appends pages and refreshes lastLoadedId.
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
import com.obrovan.ajt.helpers.LogUtil;
import com.obrovan.ajt.model.Banner;
import com.obrovan.ajt.model.NewsModel;
import com.obrovan.ajt.parse.DateParser;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class NewsAdapter extends BaseAdapter {
    private static final int NEWS = 0;
    private static final int BANNER = 1;
    Context context;
    /**
     * When true and no filter is set, getCount adds one position past the last entry, and getView
     * draws a progress spinner there.
     */
    boolean isLoad = false;
    /**
     * Id of the last entry without a banner; stays "0" until a scanned list holds one such entry.
     */
    public String lastLoadedId = "0";
    List<NewsModel> listNews;
    /**
     * Null means no filter. Rebuilt only by setFilter, so entries appended later by addData are
     * absent from it until setFilter runs again.
     */
    List<NewsModel> listNewsFilter;
    List<String> filter;

    public NewsAdapter(List<NewsModel> listNews, Context context) {
        this.listNews = listNews;
        this.context = context;
        // listNews must be non-null, since its size is read here.
        setLastLoadedId();
    }

    public List<NewsModel> getData() {
        return this.listNews;
    }

    public void setFilter(List<String> filter) {
        // A null or empty filter clears filtering; otherwise entries whose getSource() is in the
        // list are kept in order, e.g. filter [a] over sources a, b, a keeps the first and third.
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
            // For example, 10 entries with isLoad true report 11 rows, while a filter with 4
            // matches reports 4 whatever isLoad is.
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

    public boolean getPreloadStatus() {
        return isLoad;
    }

    public void setPreloadStatus(boolean isLoad) {
        this.isLoad = isLoad;
    }

    public void addData(List<NewsModel> listNews) {
        // Appends to the adapter's own list without notifying the view, then moves lastLoadedId
        // past the new page.
        for (int i = 0; i < listNews.size(); i++) {
            this.listNews.add(listNews.get(i));
        }
        setLastLoadedId();
    }

    private void setLastLoadedId() {
        // Scans backwards to the first entry without a banner; an empty or all-banner list leaves
        // lastLoadedId unchanged.
        for (int i = this.listNews.size() - 1; i >= 0; i--) {
            NewsModel newsModel =  this.listNews.get(i);
            if (newsModel.getBanner() == null) {
                lastLoadedId = newsModel.getId();
                break;
            }
        }
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        int type = getItemViewType(i);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (type == BANNER) {
            // Repeated here because getItemViewType clamps the spinner position to the last entry,
            // which makes that position BANNER whenever the last entry is a banner.
            if (isLoad && listNewsFilter == null && i == getCount() - 1) {
                LinearLayout container = new LinearLayout(context);
                container.setGravity(Gravity.CENTER_HORIZONTAL);
                ProgressBar progressBar = new ProgressBar(context);
                container.addView(progressBar);
                return container;
            }
            View bannerNewsView = inflater.inflate(R.layout.cell_banner_news_list, viewGroup, false);
            ImageView imageView = bannerNewsView.findViewById(R.id.iv_banner);
            final Banner banner = listNewsFilter != null ? listNewsFilter.get(i).getBanner() : listNews.get(i).getBanner();
            Picasso.get().load(banner.getBannerImage()).placeholder(R.drawable.ic_stub_prop).into(imageView);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String url = banner.getBannerUrl();
                        if (!url.startsWith("http://") && !url.startsWith("https://"))
                            url = "http://" + url;
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        context.startActivity(browserIntent);

                    } catch (Exception ex) {
                        LogUtil.e("errorTag", "Error: " + ex.toString());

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
        final View v = inflater.inflate(R.layout.cell_news_list, viewGroup, false);

        final ImageView image = v.findViewById(R.id.cellNewsImg);
        final TextView date = v.findViewById(R.id.itemNewsDate);
        final TextView title = v.findViewById(R.id.itemNewsTitle);
        final TextView viewCount = v.findViewById(R.id.itemNewsView);
        final LinearLayout tagsLayout = v.findViewById(R.id.tagsLayout);
        final TextView tagsTextView = v.findViewById(R.id.itemNewsTags);

        date.setTypeface(Constants.PFSquareSansPro_Regular);
        title.setTypeface(Constants.PFSquareSansPro_Bold);
        viewCount.setTypeface(Constants.PFSquareSansPro_Regular);
        tagsTextView.setTypeface(Constants.PFSquareSansPro_Regular);

        // Filtered rows format the date with convertDate and unfiltered rows with
        // convertDateWithTime; the rest of the binding is the same.
        if (listNewsFilter != null) {
            Picasso.get().load(listNewsFilter.get(i).getImg()).placeholder(R.drawable.ic_stub_prop).into(image);

            try {
                // A date that DateParser cannot convert is only logged, and the date view keeps
                // its layout text.
                date.setText(DateParser.convertDate(listNewsFilter.get(i).getDate()));
            } catch (Exception ex) {
                LogUtil.e("errorTag", "Error: " + ex.toString());
            }

            title.setText(listNewsFilter.get(i).getTitle());
            // Picks the app's R.color.black for entries titled with the without_title string and
            // the platform black otherwise.
            title.setTextColor(listNewsFilter.get(i).getTitle().equals(context.getString(R.string.without_title)) ?
                    context.getResources().getColor(R.color.black) :
                    context.getResources().getColor(android.R.color.black));

            viewCount.setText(listNewsFilter.get(i).getViews());

            // tags
            List<String[]> tagsList = listNewsFilter.get(i).getTags();
            // With a null tag list the tag row stays as the layout defines it; with an empty list
            // the joined text is empty and the row is hidden.
            if (tagsList != null) {

                String tags = "";

                //получение строки тэгов
                for (int j = 0; j < tagsList.size(); j++) {
                    // Each tag is an array whose index 1 holds the shown text, so tags {x, "a"}
                    // and {y, "b"} give "a, b".
                    if (j <= 0) {
                        tags += tagsList.get(j)[1];// добавили первый тэг
                        continue;
                    }
                    // вместе с запятой
                    tags += ", " + tagsList.get(j)[1];
                }
                if (!tags.equals("") && !tags.equals(" ")) {
                    tagsTextView.setText(tags);
                } else {

                    tagsLayout.setVisibility(View.GONE);
                }
            }

        } else {
            Picasso.get().load(listNews.get(i).getImg()).placeholder(R.drawable.ic_stub_prop).into(image);

            try {
                date.setText(DateParser.convertDateWithTime(listNews.get(i).getDate()));
            } catch (Exception ex) {
                LogUtil.e("errorTag", "Error: " + ex.toString());
            }

            title.setText(listNews.get(i).getTitle());
            title.setTextColor(listNews.get(i).getTitle().equals(context.getString(R.string.without_title)) ?
                    context.getResources().getColor(R.color.black) :
                    context.getResources().getColor(android.R.color.black));

            viewCount.setText(listNews.get(i).getViews());

            // tags
            final List<String[]> tagsList = listNews.get(i).getTags();
            if (tagsList != null) {

                String tags = "";

                //получение строки тэгов
                for (int j = 0; j < tagsList.size(); j++) {
                    if (j <= 0) {
                        tags += tagsList.get(j)[1];// добавили первый тэг
                        continue;
                    }
                    // вместе с запятой
                    tags += ", " + tagsList.get(j)[1];
                }
                if (!tags.equals("") && !tags.equals(" ")) {
                    tagsTextView.setText(tags);
                } else {

                    tagsLayout.setVisibility(View.GONE);
                }
            }

        }
        return v;
    }

    @Override
    public int getItemViewType(int i) {
        // Clamping maps the spinner position to the last entry. An empty list yields NEWS, so a
        // spinner row with no entries takes the event path; otherwise the type follows the banner
        // of the entry that getItem returns.
        if (i > listNews.size() - 1)
            i = listNews.size() - 1;
        if (i < 0)
            i = 0;
        return listNews == null || listNews.size() == 0 || getItem(i).getBanner() == null ? NEWS : BANNER;
    }
}
