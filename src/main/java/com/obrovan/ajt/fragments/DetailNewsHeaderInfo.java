/*
 * Renders one NewsModel in the news-list cell layout, filling in its image, date, title, view
 * count and a comma-joined tag line. The model comes from the field set by the constructor or
 * getInstance. When that field is null, it comes from the JSON stored in the arguments bundle,
 * which onCreateView reads back.
 */
package com.obrovan.ajt.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrovan.ajt.R;
import com.obrovan.ajt.constants.Constants;
import com.obrovan.ajt.helpers.JsonUtil;
import com.obrovan.ajt.helpers.LogUtil;
import com.obrovan.ajt.model.NewsModel;
import com.obrovan.ajt.parse.DateParser;
import com.squareup.picasso.Picasso;

import java.util.List;

public class DetailNewsHeaderInfo extends Fragment {
    private static final String ARG_INFO = "info";
    private NewsModel info;
    private ViewPager myViewPager;
    private DetailNewsHeaderInfo instance;


    public DetailNewsHeaderInfo() {
        //empty constructor
    }

    /**
     * Create the instance.
     */
    public DetailNewsHeaderInfo(NewsModel info, ViewPager viewPager) {
        this.info = info;
        this.myViewPager = viewPager;
        // Kept in the arguments too, so the fragment that the system restores through the empty
        // constructor shows the same item.
        Bundle args = new Bundle();
        args.putString(ARG_INFO, JsonUtil.serialize(info));
        setArguments(args);
    }

    /**
     * The first call on this object creates the reused fragment, and later calls overwrite its
     * model and pager. Unlike the constructor, it sets no arguments, so these values live only in
     * the fields.
     */
    public DetailNewsHeaderInfo getInstance(NewsModel info, ViewPager viewPager) {

        if(instance == null){
            instance = new DetailNewsHeaderInfo();
        }

        instance.info = info;
        instance.myViewPager = viewPager;

        return instance;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the view is not attached here; the fragment manager adds
        // the returned view to the container.
        View view = inflater.inflate(R.layout.cell_news_list, null);
        // The field wins over the arguments, which are read only when the field is empty, for
        // example after the system recreates the fragment through the empty constructor.
        if (info == null && getArguments() != null) {
            info = JsonUtil.deserializeToNews(getArguments().getString(ARG_INFO));
        }


        // With no model from either source, the bare layout is returned unfilled.
        if (info != null) {



                ImageView viewImg = view.findViewById(R.id.cellNewsImg);
                // Picasso loads the image asynchronously and shows the stub drawable until it
                // arrives or if loading fails.
                Picasso.get()
                        .load(info.getImg())
                        .placeholder(R.drawable.ic_stub_prop)
                        .into(viewImg);

                TextView tvDate = view.findViewById(R.id.itemNewsDate);
                TextView tvTitle = view.findViewById(R.id.itemNewsTitle);
                TextView tvView = view.findViewById(R.id.itemNewsView);
                TextView tvTags = view.findViewById(R.id.itemNewsTags);
                LinearLayout tagsLayout = view.findViewById(R.id.tagsLayout);

                tvDate.setTypeface(Constants.PFSquareSansPro_Regular);
                tvTitle.setTypeface(Constants.PFSquareSansPro_Bold);
                tvView.setTypeface(Constants.PFSquareSansPro_Regular);
                tvTags.setTypeface(Constants.PFSquareSansPro_Regular);

                // A date the parser rejects is only logged, so the rest of the cell still fills
                // and the date view keeps its layout text.
                try {
                    tvDate.setText(DateParser.convertDateWithTime(info.getDate()));
                } catch (Exception e) {
                    LogUtil.e("errorTag", "Error: " + e.toString());
                }

                tvTitle.setText(info.getTitle());
                // Compares against the localized no-title string, so getTitle must not be null
                // here.
                if (info.getTitle().equals(getString(R.string.without_title)))
                    tvTitle.setTextColor(getResources().getColor(R.color.black));
                else
                    tvTitle.setTextColor(getResources().getColor(android.R.color.black));

                tvView.setText(info.getViews());
                StringBuilder tagBuilder = new StringBuilder();
                List<String[]> tags = info.getTags();
                if (tags != null) {
                    // Index 1 of each tag array holds the shown text. For example,
                    // [["1","Music"],["2","Art"]] gives "Music, Art".
                    for (int i = 0; i < tags.size(); i++) {
                        if (i <= 0)
                            tagBuilder.append(tags.get(i)[1]);
                        else {
                            tagBuilder.append(", ");
                            tagBuilder.append(tags.get(i)[1]);
                        }
                    }
                    // The tag row is hidden only for a non-null list that yields an empty string,
                    // such as an empty list; a null list leaves the row visible with its layout
                    // text.
                    if (!tagBuilder.toString().equals("")) {
                        tvTags.setText(tagBuilder.toString());
                    } else tagsLayout.setVisibility(View.GONE);
                }



        }

        return view;
    }
}
