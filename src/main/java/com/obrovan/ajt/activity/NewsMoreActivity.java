/*
 * Shows one news item that arrives as JSON in EXTRA_NEWS. The screen has a header pager, an image
 * gallery that opens FullScreenViewActivity at the tapped image, and the text body. On open it
 * reports the item as opened to the server and ignores both the result and any error. It also
 * installs TopExceptionHandler as the process-wide handler for uncaught exceptions.
 */
package com.obrovan.ajt.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatImageButton;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrovan.ajt.R;
import com.obrovan.ajt.adapter.DetailNewsGalleryAdapter;
import com.obrovan.ajt.adapter.DetailNewsHeaderAdapter;
import com.obrovan.ajt.constants.Constants;
import com.obrovan.ajt.helpers.AlefQuery;
import com.obrovan.ajt.helpers.JsonUtil;
import com.obrovan.ajt.helpers.ResponseHelper;
import com.obrovan.ajt.helpers.SharedPreferencesUtil;
import com.obrovan.ajt.helpers.TopExceptionHandler;
import com.obrovan.ajt.model.NewsModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class NewsMoreActivity extends BannerActivity {

    public static final String EXTRA_NEWS = "EXTRA_NEWS";
    ActionBar actionBar;
    NewsModel data;

    @Override
    @SuppressLint("CheckResult")
    protected void onCreate(Bundle savedInstanceState) {
        // Installed first, so exceptions thrown during the rest of setup also reach it.
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));

        // The news is read before super.onCreate, so the field is already set while the base class
        // runs its own setup.
        data = JsonUtil.deserializeToNews(getIntent().getStringExtra(EXTRA_NEWS));
        super.onCreate(savedInstanceState);

        setContentView(R.layout.news_more_activity);

        actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setCustomView(R.layout.custom_action_bar_more);
        ((TextView) actionBar.getCustomView().findViewById(R.id.actionBarDetailTitle)).setTypeface(Constants.PFSquareSansPro_Regular);
        ((TextView) actionBar.getCustomView().findViewById(R.id.actionBarDetailTitle)).setText(getString(R.string.title_news).toUpperCase());
        actionBar.setDisplayShowCustomEnabled(true);

        AppCompatImageButton toLeft = actionBar.getCustomView().findViewById(R.id.actionBarDetailBack);
        toLeft.setOnClickListener(view -> finish());

        // Fire-and-forget report. The empty error consumer keeps a failed request from reaching
        // RxJava's global error handler.
        AlefQuery.getNewsItemOpened(data.getId(), SharedPreferencesUtil.getToken())
                .subscribeOn(Schedulers.io())
                .map(ResponseHelper::okResponseOrThrow)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onNewsItemOpened, e -> {
                });

        ViewPager pager = findViewById(R.id.detailNewsListPager);
        pager.setAdapter(new DetailNewsHeaderAdapter(getSupportFragmentManager(), data, pager));
        Gallery gallery = findViewById(R.id.detailNewsGallery);
        if (data.getImages() != null && data.getImages().size() > 0) {
            // With a single image there is nothing to scroll, so the background is cleared and
            // both arrows are dimmed to alpha 80 out of 255.
            if (data.getImages().size() == 1) {
                gallery.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                ((ImageView) findViewById(R.id.detailNewsArrowLeft)).setAlpha(80);
                ((ImageView) findViewById(R.id.detailNewsArrowRight)).setAlpha(80);
            }
            gallery.setAdapter(new DetailNewsGalleryAdapter(getApplicationContext(), data.getImages()));
        } else {
            // Without images the whole gallery frame is hidden.
            findViewById(R.id.detailNewsFrameGallery).setVisibility(View.GONE);
        }

        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The image list is copied into an array for the intent extra.
                String[] images = new String[data.getImages().size()];

                for (int i = 0; i < data.getImages().size(); i++) {
                    images[i] = data.getImages().get(i);
                }

                Intent intent = new Intent(getApplicationContext(), FullScreenViewActivity.class);
                // The gallery cycles through the images, so map back to the real index
                intent.putExtra("position", position - (position / data.getImages().size() * data.getImages().size()));
                intent.putExtra("images", images);

                startActivity(intent);

            }
        });

        if (data.getImages() != null && data.getImages().size() > 1) {
            // Starting at a multiple of the image count lands on image 0 after the modulo, with
            // many positions available on either side.
            gallery.setSelection(data.getImages().size() * 300);
        }

        TextView newsText = findViewById(R.id.detailNewsText);
        newsText.setText(data.getTxt());
        newsText.setTypeface(Constants.PFSquareSansPro_Regular);

    }

    @Override
    public void onBackPressed() {
        // Closes this screen directly instead of running the inherited back handling.
        finish();
    }

    /**
     * Receives the success value of the opened-item report and does nothing with it.
     */
    private void onNewsItemOpened(Boolean open) throws Exception {

    }
}
