/*
 * Shows a paged, searchable news list with banner items mixed into it. When the screen opens
 * online, it fetches the full-screen banner at most once a day, then the horizontal banners, then
 * the news. A failed full-banner request still goes on to the horizontal banners. Pull-to-refresh
 * and the retry button run the same chain, skipping the banner request when App already caches
 * horizontal banners. Typing in the search box is debounced through handlerSearch and reloads the
 * list with the query. loadAdapter builds or extends the adapter and inserts banner rows using
 * counters that clearPagination resets. Every request is held in disposables, which are disposed
 * when the screen is destroyed.
 */
package com.obrovan.ajt.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obrovan.ajt.R;
import com.obrovan.ajt.adapter.NewsAdapter;
import com.obrovan.ajt.constants.Constants;
import com.obrovan.ajt.helpers.AlefQuery;
import com.obrovan.ajt.helpers.App;
import com.obrovan.ajt.helpers.Functions;
import com.obrovan.ajt.helpers.JsonUtil;
import com.obrovan.ajt.helpers.ResponseException;
import com.obrovan.ajt.helpers.ResponseHelper;
import com.obrovan.ajt.helpers.SharedPreferencesUtil;
import com.obrovan.ajt.model.Banner;
import com.obrovan.ajt.model.NewsModel;
import com.obrovan.ajt.parse.JSONParser;
import com.obrovan.ajt.services.MyFirebaseMessagingService;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NewsActivity extends BaseActivity {

    public static final String NEWS_PAGE = "arg_page_number";
    public static final String SINGLE_EVENT_SELECTED = "SINGLE_EVENT_SELECTED";
    /**
     * Static holder for the last tapped list item, set just before NewsMoreActivity is started.
     */
    public static NewsModel detailNews;
    private Activity context;
    private TextView noRecords;
    private PullToRefreshListView pullToRefreshView;
    private NewsAdapter listAdapter;
    private EditText search;
    private LinearLayout noConnect;
    private NewsAdapter savedAdapter;
    private ProgressBar progressBar;
    /** Requests still running; disposed when the screen is destroyed. */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Message 0 on this handler starts a fresh search load; posting it with a delay and removing
     * pending copies is how typing is debounced.
     */
    protected Handler handlerSearch;
    protected int numberPage = 0;
    /**
     * These counters carry the banner insertion state inside addBannersToNews and are all put back
     * to their start values by clearPagination.
     */
    protected int addedBanners = 0;
    protected int lastAddedBunner = -1;
    int cycles = 1;
    int newsPosition = 0;
    int bannerPosition = 0;
    boolean singleItemSelected = false;
    int position = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Defaults to 1 when the starting intent carries no page argument.
        position = getIntent().getIntExtra(NEWS_PAGE, 1);

        singleItemSelected = getIntent().getBooleanExtra(SINGLE_EVENT_SELECTED, false);
        setMenuContentPosition(NEWS);
        setActionBarTitle(getString(R.string.title_all_news).toUpperCase());
        context = this;
        TextView noConnectMessage = findViewById(R.id.newsNoInternetMessage);
        noConnect = findViewById(R.id.newsNoInternet);
        Button repeat = findViewById(R.id.newsRepeatConnect);
        progressBar = findViewById(R.id.newsProgressBar);
        search = findViewById(R.id.newsSearch);
        noRecords = findViewById(R.id.newsNotRecords);
        noRecords.setTypeface(Constants.PFSquareSansPro_Regular);
        noRecords.setTextSize(16);
        noRecords.setTextColor(ContextCompat.getColor(this, R.color.darker_grey));
        noConnectMessage.setTypeface(Constants.PFSquareSansPro_Regular);
        search.setTypeface(Constants.PFSquareSansPro_Regular);

        pullToRefreshView = findViewById(R.id.newsListView);

        // Clearing the search text first fires onTextChanged with an empty string, which cancels
        // any pending search and restores the saved list before the reload.
        pullToRefreshView.setOnRefreshListener(refreshView -> {
            search.setText("");
            if (Functions.checkOnline(context)) {
                clearPagination();
                if (App.getInstance().getBannersNews() == null) {
                    getBannersHorizontal();
                } else
                    loadData(null, numberPage, false);
            } else {
                // Offline, the pull spinner is stopped here because no request will arrive to call
                // onRefreshComplete.
                progressBar.setVisibility(View.GONE);
                noConnect.setVisibility(View.VISIBLE);
                noRecords.setVisibility(View.GONE);
                pullToRefreshView.onRefreshComplete();
            }
        });

        repeat.setTypeface(Constants.PFSquareSansPro_Bold);
        repeat.setOnClickListener(view -> {
            // With a query present, the retry repeats the search through the handler after 10 ms;
            // otherwise it repeats the startup chain without resetting pagination.
            if (search.getText().toString().length() > 0) {
                handlerSearch.sendEmptyMessageDelayed(0, 10);
            } else {
                if (Functions.checkOnline(context)) {
                    if (App.getInstance().getBannersNews() == null) {
                        getBannersHorizontal();
                    } else
                        loadData(null, numberPage, false);
                } else {
                    progressBar.setVisibility(View.GONE);
                    noConnect.setVisibility(View.VISIBLE);
                    noRecords.setVisibility(View.GONE);
                }
            }
        });


        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // An empty box cancels the pending search and puts back the adapter that was
                // showing when typing began.
                if (s.length() == 0) {
                    handlerSearch.removeMessages(0);
                    listAdapter = savedAdapter;
                    pullToRefreshView.setAdapter(listAdapter);
                    savedAdapter = null;
                    noRecords.setVisibility(View.GONE);
                } else {
                    // The adapter is saved only on the first keystroke, so search results never
                    // replace the original list. Each keystroke restarts a one-second timer:
                    // typing "abc" quickly sends one search, one second after the "c".
                    if (savedAdapter == null) savedAdapter = listAdapter;
                    handlerSearch.removeMessages(0);
                    handlerSearch.sendEmptyMessageDelayed(0, 1000);
                }
            }


            public void afterTextChanged(Editable s) {

            }
        });

        handlerSearch = new Handler(message -> {
            clearPagination();
            loadData(search.getText().toString(), numberPage, false);
            return true;
        });
        pullToRefreshView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Banner rows are NewsModel items too, so the tapped item is taken straight from
                // the adapter and passed to the detail screen as serialized JSON.
                detailNews = (NewsModel) pullToRefreshView.getRefreshableView().getAdapter().getItem(position);
                startActivity(new Intent(context, NewsMoreActivity.class)
                        .putExtra(NewsMoreActivity.EXTRA_NEWS, JsonUtil.serialize(detailNews)));

            }
        });

        // Startup chain: full banner (if stale), then horizontal banners (if not cached), then the
        // first news page. Offline, only the retry view is shown.
        if (Functions.checkOnline(context)) {
            // The full-screen banner is refreshed at most once a day
            if (System.currentTimeMillis() - SharedPreferencesUtil.readDownloadDate() > Constants.DAY) {
                getBannersFull();
            } else {
                if (App.getInstance().getBannersNews() == null) {
                    getBannersHorizontal();
                } else
                    loadData(null, numberPage, false);
            }
        } else {
            progressBar.setVisibility(View.GONE);
            noConnect.setVisibility(View.VISIBLE);
        }
        // Sends the stored push token only while it is not marked as sent.
        getAndSendRegistrationToken();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing stops pending callbacks from touching the views of a destroyed screen, and
        // removing message 0 stops a queued search from firing afterwards.
        disposables.dispose();
        handlerSearch.removeMessages(0);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back offline shows the retry view and turns off the adapter's preload indicator
        // so the list does not look like it is still loading.
        if (!Functions.checkOnline(context)) {
            progressBar.setVisibility(View.GONE);
            noRecords.setVisibility(View.GONE);
            noConnect.setVisibility(View.VISIBLE);
            if (listAdapter != null) {
                listAdapter.setPreloadStatus(false);
                listAdapter.notifyDataSetChanged();
            }
        } else {
            noConnect.setVisibility(View.GONE);
        }
    }

    @SuppressLint("CheckResult")
    private void loadData(String query, int page, boolean force) {
        // When force is false, the loading state is shown. During a pull-to-refresh the list stays
        // visible because the pull header already shows progress; otherwise the list is hidden
        // behind the progress bar.
        if (!force) {
            noConnect.setVisibility(View.GONE);

            if (pullToRefreshView != null) {
                if (pullToRefreshView.isRefreshing()) {
                    pullToRefreshView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                } else {
                    pullToRefreshView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        }
        // Continue after the last loaded item, or start from the beginning
        String sinceNews = null;
        String beforeNews = null;
        // Exactly one of the two cursors is sent: the adapter's lastLoadedId when continuing past
        // page 0 with data loaded, or "0" to start over.
        if (page > 0 && listAdapter != null && listAdapter.getData().size() > 0) {
            beforeNews = listAdapter.lastLoadedId;
        } else {
            sinceNews = "0";
        }

        // The request runs on the io scheduler. responseDataOrThrow either yields the parsed
        // JSONObject or throws, which routes the failure to the error handler below.
        disposables.add(AlefQuery.getGlobalNewsPage(SharedPreferencesUtil.getToken(), beforeNews, sinceNews, query)
                .subscribeOn(Schedulers.io())
                .map(response -> ResponseHelper.responseDataOrThrow(response, NewsActivity::parseJsonObject))
                .observeOn(AndroidSchedulers.mainThread())
                // Runs before the handlers below, so the error handler's retry view stays shown.
                .doOnEvent((response, error) -> {
                    if (pullToRefreshView != null) {
                        progressBar.setVisibility(View.GONE);
                        pullToRefreshView.setVisibility(View.VISIBLE);
                        noConnect.setVisibility(View.GONE);
                    }
                })
                .subscribe(response -> {
                    // onRefreshComplete runs after the adapter is updated so the pull header
                    // closes on the new content.
                    loadAdapter(response);
                    pullToRefreshView.onRefreshComplete();
                }, error -> {
                    // ResponseException goes to the inherited onResponseException. Any other error
                    // shows the retry view through onError.
                    if (error instanceof ResponseException) {
                        onResponseException((ResponseException) error);
                    } else {
                        onError(error);
                    }
                }));

    }

    /**
     * Bridges Gson's JsonObject to org.json's JSONObject by writing it out as text and re-parsing
     * it; the cast holds because a Gson object always serializes to a JSON object.
     */
    static JSONObject parseJsonObject(JsonObject response) throws JSONException {
        return (JSONObject) new JSONTokener(response.toString()).nextValue();
    }

    /**
     * Hands the banner responses through unchanged, since they are read with Gson directly.
     */
    static JsonObject identityJsonObject(JsonObject object) throws JSONException {
        return object;
    }

    /**
     * Shows the retry view, clears the preload indicator and ends any pull-to-refresh, so no
     * spinner is left running after a failure.
     */
    public void onError(Throwable error) {
        progressBar.setVisibility(View.GONE);
        noConnect.setVisibility(View.VISIBLE);
        if (listAdapter != null) {
            listAdapter.setPreloadStatus(false);
            listAdapter.notifyDataSetChanged();
        }
        pullToRefreshView.onRefreshComplete();
    }

    /**
     * Parses the news, then either replaces or extends the adapter, then inserts banner rows and
     * resets the pagination counters.
     */
    private void loadAdapter(JSONObject js) {
        List<NewsModel> data = JSONParser.getInstance(context).getNewsAndEvents(js);

        // An empty result shows the "no records" label but still goes on to build the adapter with
        // the empty list. Any other result hides it.
        if (data == null || data.size() == 0) {
            noRecords.setVisibility(View.VISIBLE);
        } else {
            noRecords.setVisibility(View.GONE);
        }

        // Because numberPage is 0 in both of the last two clauses, a new adapter is built whenever
        // numberPage is 0 or the list is empty; otherwise the page is appended to the existing
        // adapter.
        if (pullToRefreshView != null && js != null && (pullToRefreshView.getRefreshableView().getCount() <= 0 ||
                search.getText().toString().length() > 0 && numberPage == 0 ||
                numberPage == 0)) {
            noConnect.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            pullToRefreshView.setVisibility(View.VISIBLE);
            listAdapter = new NewsAdapter(data, this);
            pullToRefreshView.setAdapter(listAdapter);
        } else {
            // The append path also turns off the preload indicator on the existing adapter.
            listAdapter.addData(data);
            listAdapter.notifyDataSetChanged();
            listAdapter.setPreloadStatus(false);
            listAdapter.notifyDataSetChanged();
        }
        // Banners are inserted into the same data list after it has been handed to the adapter,
        // and then the counters are reset for the next load.
        addBannersToNews(data);
        clearPagination();
    }

    @Override
    int getContentView() {
        return R.layout.fragment_news;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Pushes the stored push token to the server only while it is not marked as sent.
     */
    private void getAndSendRegistrationToken() {
        String pushToken = SharedPreferencesUtil.getPushToken();
        if (!SharedPreferencesUtil.isTokenSent()) {
            MyFirebaseMessagingService.sendToken(pushToken);
        }
    }

    @SuppressLint("CheckResult")
    private void getBannersFull() {
        // Requests the "full" banner. The download date is stored only after the banners field
        // parses, and only the first banner is kept and shown. Success and failure both continue
        // to the horizontal banners.
        disposables.add(AlefQuery.getBanners(SharedPreferencesUtil.getToken(), "full")
                .subscribeOn(Schedulers.io())
                .map(response -> ResponseHelper.responseDataOrThrow(response, NewsActivity::identityJsonObject))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // "banners" may come either as an array or as a single object
                    try {
                        // When "banners" is a single object, Gson's getAsJsonArray throws
                        // ClassCastException, which sends control to the catch branch.
                        ArrayList<Banner> banners = App.GSON.fromJson(response.getAsJsonArray("banners").toString(), new TypeToken<ArrayList<Banner>>() {
                        }.getType());
                        SharedPreferencesUtil.writeDownloadDate(System.currentTimeMillis());
                        if (banners != null && banners.size() > 0) {
                            SharedPreferencesUtil.writeBannerFull(banners.get(0));
                            showBannerFull();
                        }
                    } catch (ClassCastException e) {
                        Banner bannerItem = App.GSON.fromJson(response.getAsJsonObject("banners").toString(), new TypeToken<Banner>() {
                        }.getType());
                        SharedPreferencesUtil.writeDownloadDate(System.currentTimeMillis());
                        if (bannerItem != null) {
                            SharedPreferencesUtil.writeBannerFull(bannerItem);
                            showBannerFull();
                        }
                    }
                    getBannersHorizontal();
                }, error -> getBannersHorizontal()));
    }

    @SuppressLint("CheckResult")
    private void getBannersHorizontal() {
        // Caches the banner list and banner_pos in App. Later refreshes then see a non-null list
        // and skip this request.
        disposables.add(AlefQuery.getBanners(SharedPreferencesUtil.getToken(), "horizontal")
                .subscribeOn(Schedulers.io())
                .map(response -> ResponseHelper.responseDataOrThrow(response, NewsActivity::identityJsonObject))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    ArrayList<Banner> banners = App.GSON.fromJson(response.getAsJsonArray("banners").toString(), new TypeToken<ArrayList<Banner>>() {
                    }.getType());
                    int banner_pos = response.getAsJsonPrimitive("banner_pos").getAsInt();
                    App.getInstance().setBanners(banners, banner_pos);
                    loadData(null, numberPage, false);
                }, error -> {
                    // Other errors, such as a lost connection, load the news without banners; that
                    // load shows the retry view if it fails too.
                    if (error instanceof ResponseException) {
                        onResponseException((ResponseException) error);
                    } else {
                        loadData(null, numberPage, false);
                    }
                }));
    }

    /**
     * Inserts a banner row before every (banner_pos - 1) news items, cycling through the banners.
     * Example with banner_pos 4 and news n0..n4: the banner lands at index 0, newsPosition reaches
     * 3 at n3, and the result is B, n0, n1, n2, B, n3, n4.
     */
    private void addBannersToNews(List<NewsModel> data) {
        ArrayList<Banner> banners = App.getInstance().getBannersNews();
        int banner_pos = App.getInstance().getBannersPeriod();
        if (banners != null && banners.size() > 0) {
            for (int i = 0; i <= data.size(); i++) {
                // The final pass, where i equals the size, inserts nothing; it only lets the loop
                // run its end check.
                if (i != data.size()) {

                    if (newsPosition % (banner_pos - 1) == 0) {
                        NewsModel item = new NewsModel();
                        item.setBanner(banners.get(bannerPosition));
                        data.add(i, item);
                        bannerPosition++;
                        // The extra i++ skips past the inserted banner, so the next check looks at
                        // the news item it displaced.
                        i++;
                        addedBanners++;
                        // Once every banner has been used, the index wraps to the first banner and
                        // cycles counts the wrap.
                        if (banners.size() <= bannerPosition) {
                            cycles++;
                            bannerPosition = 0;
                        }
                    }
                }
                if (i < data.size()) {
                    newsPosition++;
                }
            }
        }
    }

    /**
     * Called before each refresh or search load and after every loadAdapter, so banner spacing
     * always starts fresh for each batch.
     */
    private void clearPagination() {
        numberPage = 0;
        addedBanners = 0;
        lastAddedBunner = -1;
        cycles = 1;
        newsPosition = 0;
        bannerPosition = 0;
    }
}
