/*
 * Backs a ViewPager with one zoomable image page per path. instantiateItem inflates
 * layout_fullscreen_image, has Picasso load the path into its TouchImageView with a stub
 * placeholder, adds the page to the container and returns the page itself as the key. Because of
 * that key, isViewFromObject compares identity, and destroyItem removes that same view.
 */
package com.obrovan.ajt.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obrovan.ajt.R;
import com.obrovan.ajt.custom_view.TouchImageView;
import com.squareup.picasso.Picasso;

public class FullScreenImageAdapter extends PagerAdapter {

    private Activity _activity;
    private String[] imagePaths;
    private LayoutInflater inflater;

    public FullScreenImageAdapter(Activity activity, String[] imagePaths) {
        this._activity = activity;
        this.imagePaths = imagePaths;
    }

    @Override
    public int getCount() {
        return this.imagePaths.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        TouchImageView imgDisplay;

        inflater = (LayoutInflater) _activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewLayout = inflater.inflate(R.layout.layout_fullscreen_image, container, false);

        imgDisplay = viewLayout.findViewById(R.id.fullscreenImage);


        Picasso.get().load(imagePaths[position]).placeholder(R.drawable.ic_stub).into(imgDisplay);

        container.addView(viewLayout);

        return viewLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast requires the root of layout_fullscreen_image to be a LinearLayout; any other
        // root type throws ClassCastException here.
        container.removeView((LinearLayout) object);
    }
}
