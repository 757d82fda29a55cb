/*
 * Shows a pull-to-refresh list of events with a search box, an all/near switch and banner rows
 * mixed into the results. A fresh load first makes sure horizontal banners are cached in App,
 * because getBannersHorizontal calls loadData itself once they arrive; getBannersFull fetches a
 * full-screen banner and then chains to that same horizontal fetch. loadData builds the request
 * from the switch, the last known location and the paging state, and hands the parsed JSON to
 * loadAdapter, which replaces or extends the adapter and lets addBannersToNews insert banner rows.
 * The paging and banner counters are shared fields that clearPagination resets before each fresh
 * load and after each result. lastLocation is shared by the activity's own location listener, the
 * near-mode lookup and the permission callback, and onDestroy clears pending requests, searches
 * and location waits.
 */
package com.obrovan.ajt.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.obrovan.ajt.R;
import com.obrovan.ajt.adapter.EventsAdapter;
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
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;

public class EventsActivity extends BaseActivity implements LocationListener {
    /**
     * Request code sent with every location permission request and matched in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION_LOCATION = 0;
    /**
     * Intent extra keys read in onCreate: a boolean marking the screen as opened for one event,
     * and the source string that then becomes sourceFilter.
     */
    public static final String SINGLE_EVENT_SELECTED = "SINGLE_EVENT_SELECTED",
            SINGLE_EVENT_SOURCE = "SINGLE_EVENT_SOURCE";
    private Activity context;
    private PullToRefreshListView pullToRefreshView;
    RadioGroup svLoc;
    LinearLayout noConnect;
    ProgressBar progressBar;
    EditText search;

    EventsAdapter listAdapter;
    /**
     * Adapter that was on screen before the user started typing a search; it is put back when the
     * box is emptied, then this field is cleared.
     */
    EventsAdapter savedAdapter;
    protected Handler handlerSearch;
    /**
     * Paging state: numberPage is the page index passed to loadData and tested in loadAdapter,
     * where 0 means a fresh list; clearPagination resets these fields and the counters below.
     */
    protected int numberPage = 0, addedBanners = 0, lastAddedBunner = -1;

    /**
     * Banner interleaving counters used by addBannersToNews: newsPosition counts news rows seen,
     * bannerPosition is the index of the next banner to insert, and cycles grows each time the
     * banner list wraps around.
     */
    int cycles = 1, newsPosition = 0, bannerPosition = 0;
    private boolean loading = false;
    /** Requests still running; disposed when the screen is destroyed. */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Tested in loadAdapter, where a non-empty value makes a first page replace the adapter.
     */
    String sourceFilter = "";

    boolean singleItemSelected = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMenuContentPosition(EVENTS);
        setActionBarTitle(getString(R.string.title_feed_events).toUpperCase());
        context = this;
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (mLocationManager != null) {
            // Permission is requested only when both coarse and fine are denied; the answer
            // arrives in onRequestPermissionsResult, which reads the last fix itself.
            if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_PERMISSION_LOCATION);
            } else {
                // With permission held, lastLocation is seeded from the network provider's cached
                // fix, falling back to GPS, so a first "near" load may not need to wait for a
                // fresh fix.
                lastLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (lastLocation == null)
                    lastLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            }
        }
        singleItemSelected = getIntent().getBooleanExtra(SINGLE_EVENT_SELECTED, false);
        singleSelectedEventSource = getIntent().getStringExtra(SINGLE_EVENT_SOURCE);
        AppCompatButton repeatButton = findViewById(R.id.newsRepeatConnect);
        TextView noConnectText = findViewById(R.id.newsNoInternetMessage);
        svLoc = findViewById(R.id.sv_loc);
        noConnect = findViewById(R.id.newsNoInternet);
        progressBar = findViewById(R.id.newsProgressBar);
        search = findViewById(R.id.newsSearch);
        pullToRefreshView = findViewById(R.id.newsListView);

        // Pull-to-refresh restarts from the first page and empties the search box; when the box
        // held text, the watcher below also cancels any pending search and puts the saved adapter
        // back.
        pullToRefreshView.setOnRefreshListener(refreshView -> {
            if (Functions.checkOnline(context)) {
                clearPagination();
                search.setText("");
                // Banners are fetched first when App has none cached, since getBannersHorizontal
                // loads events once they arrive or fail; otherwise events load directly.
                if (App.getInstance().getBannersEvents() == null)
                    getBannersHorizontal();
                else
                    loadData(null, numberPage, false);
            } else {
                progressBar.setVisibility(View.GONE);
                noConnect.setVisibility(View.VISIBLE);
                pullToRefreshView.onRefreshComplete();
            }
        });
        TextView tv = new TextView(this);
        tv.setText(getString(R.string.title_no_event));
        tv.setTextSize(16);
        tv.setTextColor(ContextCompat.getColor(this, R.color.darker_grey));
        tv.setTypeface(Constants.PFSquareSansPro_Regular);
        tv.setGravity(Gravity.CENTER);
        tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Text the inner ListView shows whenever its adapter has no rows.
        pullToRefreshView.getRefreshableView().setEmptyView(tv);
        noConnectText.setTypeface(Constants.PFSquareSansPro_Regular);
        RadioButton sAll = findViewById(R.id.switchAll);
        RadioButton sNear = findViewById(R.id.switchNear);
        sAll.setTypeface(Constants.PFSquareSansPro_Bold);
        sNear.setTypeface(Constants.PFSquareSansPro_Bold);
        search.setTypeface(Constants.PFSquareSansPro_Regular);
        repeatButton.setTypeface(Constants.PFSquareSansPro_Bold);

        // Retry: with search text present, re-runs the search through handlerSearch after 10 ms;
        // otherwise reloads the current page if online.
        repeatButton.setOnClickListener(v -> {
            if (search.getText().toString().length() > 0) {
                handlerSearch.sendEmptyMessageDelayed(0, 10);
            } else {
                if (Functions.checkOnline(context)) {
                    loadData(null, numberPage, false);
                } else {
                    progressBar.setVisibility(View.GONE);
                    noConnect.setVisibility(View.VISIBLE);
                }
            }
        });

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An emptied box cancels the pending search and puts back the pre-search adapter,
                // which is null if no list had loaded before typing began.
                if (s.length() == 0) {
                    handlerSearch.removeMessages(0);
                    listAdapter = savedAdapter;
                    pullToRefreshView.setAdapter(listAdapter);
                    savedAdapter = null;
                } else {
                    // Saves the adapter only on the first character, so later keystrokes don't
                    // overwrite it with search results.
                    if (savedAdapter == null)
                        savedAdapter = listAdapter;
                    // Debounce: each keystroke removes the pending message and posts a new one
                    // 1000 ms out, so typing "abc" with short pauses sends a single search for
                    // "abc" one second after the last key.
                    handlerSearch.removeMessages(0);
                    handlerSearch.sendEmptyMessageDelayed(0, 1000);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Runs the debounced search: resets paging and loads page 0 filtered by the box's current
        // text. The watcher and retry button above reach this handler only from later user events.
        handlerSearch = new Handler(msg -> {
            clearPagination();
            loadData(search.getText().toString(), numberPage, false);
            // Returning false lets the Handler's own handleMessage run as well; this callback does
            // all the work.
            return false;
        });
        // Opens the tapped event, serialized to JSON, in EnterActivity when no token is stored and
        // in EventMoreActivity otherwise; the item is read through the inner ListView's adapter at
        // the click position.
        pullToRefreshView.setOnItemClickListener((parent, view, position, id) -> {
            if (SharedPreferencesUtil.getToken().equals("")) {
                // not registered
                startActivity(new Intent(EventsActivity.this, EnterActivity.class).putExtra("EXTRA_EVENTS", JsonUtil.serialize((NewsModel) pullToRefreshView.getRefreshableView().getAdapter().getItem(position))));
            } else {
                // registered
                startActivity(new Intent(context, EventMoreActivity.class)
                        .putExtra("EXTRA_EVENTS", JsonUtil.serialize((NewsModel) pullToRefreshView.getRefreshableView().getAdapter().getItem(position))));
            }
        });
        svLoc.setVisibility(View.VISIBLE);
        // Both buttons keep the bold face; the checked one gets the normal text color and the
        // other the pressed color. Any change, including the timeout's switch back to "all" in
        // loadData, reloads from the first page.
        svLoc.setOnCheckedChangeListener((group, checkedId) -> {
            RadioButton allButton = findViewById(R.id.switchAll);
            RadioButton nearButton = findViewById(R.id.switchNear);
            allButton.setTypeface(Constants.PFSquareSansPro_Bold);
            nearButton.setTypeface(Constants.PFSquareSansPro_Bold);
            if (checkedId == R.id.switchAll) {
                allButton.setTextColor(ContextCompat.getColor(EventsActivity.this, R.color.button_text_color));
                nearButton.setTextColor(ContextCompat.getColor(EventsActivity.this, R.color.button_pressed_color));
            } else if (checkedId == R.id.switchNear) {
                nearButton.setTextColor(ContextCompat.getColor(EventsActivity.this, R.color.button_text_color));
                allButton.setTextColor(ContextCompat.getColor(EventsActivity.this, R.color.button_pressed_color));
            }
            if (Functions.checkOnline(context)) {
                clearPagination();
                if (App.getInstance().getBannersEvents() == null)
                    getBannersHorizontal();
                else
                    loadData(null, numberPage, false);
            } else {
                progressBar.setVisibility(View.GONE);
                noConnect.setVisibility(View.VISIBLE);
            }
        });

        // Opened for one event, the filter takes the source extra, which is null when that extra
        // is absent; otherwise it is "all".
        if (singleItemSelected) {
            try {
                sourceFilter = singleSelectedEventSource;
            } catch (Exception e) {
                sourceFilter = "all";
            }
        } else
            sourceFilter = "all";
        // The initial load follows the same banners-first order as pull-to-refresh.
        if (Functions.checkOnline(context)) {
            if (App.getInstance().getBannersEvents() == null)
                getBannersHorizontal();
            else
                loadData(null, numberPage, false);
        } else {
            progressBar.setVisibility(View.GONE);
            noConnect.setVisibility(View.VISIBLE);
        }

        // Runs whether or not the device is online; its success and error handlers both fetch
        // horizontal banners, which in turn call loadData.
        getBannersFull();
    }

    /**
     * Requests one page of events for the current switch, search text and paging state, and passes
     * the parsed result to loadAdapter on the main thread. In "near" mode without a known fix it
     * sends nothing yet and waits for a location, then calls itself again with the same arguments.
     */
    @SuppressLint("CheckResult")
    private void loadData(String searchModel, int page, boolean appendToEnd) {
        // Drops any location wait left from an earlier near request, so its listener and timeout
        // cannot start a second load.
        if (mLocationManager != null) {
            if (mLocationListener != null) {
                mLocationManager.removeUpdates(mLocationListener);
            }
        }
        if (handlerLoc != null) {
            if (runnableLoc != null)
                handlerLoc.removeCallbacks(runnableLoc);
        }
        // A fresh load shows the full-screen progress bar, except during pull-to-refresh, where
        // the list stays visible under its own spinner.
        if (!appendToEnd) {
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
        int radioButtonID = svLoc.getCheckedRadioButtonId();

        String lastId = null, offset = "0", news_category = null, latitude = null, longitude = null;

        // Paging: the first page sends offset "0" and no id. A later page sends the adapter's
        // lastLoadedId with a null offset, but only when the adapter already holds rows.
        if (page > 0 && (listAdapter != null) && listAdapter.getData().size() > 0) {
            lastId = listAdapter.lastLoadedId;
            offset = null;
        }

        // Any checked id other than the "all" button, including none at all, counts as near.
        if ((radioButtonID == R.id.switchAll)) {
            news_category = "all";
        } else {
            boolean finded;
            // A known fix goes into the request as decimal strings and sets finded, meaning the
            // request can be sent right away.
            if (lastLocation != null) {
                latitude = "" + lastLocation.getLatitude();
                longitude = "" + lastLocation.getLongitude();
                finded = true;
            } else {
                finded = false;
            }
            // The "near" category needs coordinates. When no fix is known yet, no request is sent
            // now; the listener below stores the fix, cancels the timeout and then sends it.
            news_category = "near";
            handlerLoc = new Handler();
            MyOnLocationChangeListener listener = new MyOnLocationChangeListener() {
                @Override
                void onLocationChange(Location loc) {
                    lastLocation = loc;
                    if (handlerLoc != null) {
                        if (runnableLoc != null) {
                            handlerLoc.removeCallbacks(runnableLoc);
                        }
                    }
                    // Only a call that had no fix reloads here; with a fix the request below is
                    // already being sent, so reloading would send it twice.
                    if (!finded) {
                        loadData(searchModel, page, appendToEnd);
                    }
                }
            };
            // Timeout after 20 * 1000 ms = 20 s without a fix: shows a message, stops listening
            // and checks the "all" button, whose listener then reloads without coordinates.
            runnableLoc = () -> {
                Toast.makeText(EventsActivity.this, "Ошибка при получении координат. Проверьте настройки GPS", Toast.LENGTH_SHORT).show();
                if (mLocationManager != null) {
                    if (mLocationListener != null) {
                        mLocationManager.removeUpdates(mLocationListener);
                    }
                }
                if (handlerLoc != null) {
                    if (runnableLoc != null) {
                        handlerLoc.removeCallbacks(runnableLoc);
                    }
                }
                svLoc.check(R.id.switchAll);
            };
            handlerLoc.postDelayed(runnableLoc, 20 * 1000);
            // With lastLocation set, getLocation cancels the timeout and calls the listener at
            // once; without it, it asks for a single update.
            getLocation(listener);
            if (!finded)
                return;
        }
        // Runs the request on the io scheduler. The map unwraps the response data or throws, and
        // turns the Gson element into an org.json JSONObject by reparsing its text, the type
        // JSONParser and loadAdapter take.
        disposables.add(AlefQuery.getEventsPage(SharedPreferencesUtil.getToken(), lastId, offset, searchModel, news_category, latitude, longitude)
                .subscribeOn(Schedulers.io())
                .map(jsonElement -> ResponseHelper.responseDataOrThrow(jsonElement, json ->
                        (JSONObject) new JSONTokener(json.toString()).nextValue()))
                .observeOn(AndroidSchedulers.mainThread())
                // Runs before the handlers below, so the error handler's retry view stays shown.
                .doOnEvent((json, error) -> {
                    if (pullToRefreshView != null) {
                        progressBar.setVisibility(View.GONE);
                        pullToRefreshView.setVisibility(View.VISIBLE);
                        noConnect.setVisibility(View.GONE);
                    }
                })
                .subscribe(json -> {
                    // Success: build or extend the list, then stop the pull-to-refresh spinner.
                    loadAdapter(json);
                    pullToRefreshView.onRefreshComplete();
                    pullToRefreshView.reset();
                }, e -> {
                    // Server-level failures go to onResponseException; anything else, such as a
                    // network error, shows the retry view.
                    if (e instanceof ResponseException) {
                        onResponseException((ResponseException) e);
                    } else {
                        onError(e);
                    }
                }));
    }

    /**
     * Error path of loadData: shows the retry view, clears the adapter's preload status and stops
     * the refresh spinner.
     */
    public void onError(Throwable e) {
        progressBar.setVisibility(View.GONE);
        noConnect.setVisibility(View.VISIBLE);
        if (listAdapter != null) {
            listAdapter.setPreloadStatus(false);
            listAdapter.notifyDataSetChanged();
        }
        pullToRefreshView.onRefreshComplete();
        pullToRefreshView.reset();
    }


    /**
     * Parses the response into NewsModel rows and either appends them to the current adapter or
     * replaces it, then inserts banner rows and resets paging.
     */
    private void loadAdapter(JSONObject json) {
        final List<NewsModel> dataNews = JSONParser.getInstance(context).getNewsAndEvents(json);
        // With numberPage 0 the inner test fails, so every first page replaces the adapter. For a
        // later page the source and search terms drop out: rows are appended when the list already
        // has rows or json is null, and an empty list is replaced.
        if (pullToRefreshView == null || json == null || !(pullToRefreshView.getRefreshableView().getCount() <= 0 || (sourceFilter != null && !sourceFilter.equals("") && numberPage == 0) ||
                (search.getText().toString().length() > 0 && numberPage == 0))) {
            // Append path: adds the rows and clears the preload status before the banner rows go
            // in.
            if (numberPage != 0) {
                listAdapter.addData(dataNews);
                listAdapter.notifyDataSetChanged();
                listAdapter.setPreloadStatus(false);
                listAdapter.notifyDataSetChanged();
                addBannersToNews(dataNews);
                clearPagination();
                return;
            }
        }
        // Replace path: hides the progress and retry views and installs a new adapter over the
        // parsed rows.
        noConnect.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        pullToRefreshView.onRefreshComplete();
        pullToRefreshView.setVisibility(View.VISIBLE);
        listAdapter = new EventsAdapter(dataNews, context);
        pullToRefreshView.setAdapter(listAdapter);
        addBannersToNews(dataNews);
        clearPagination();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing cancels requests still in flight so their callbacks don't touch this screen's
        // views; pending search and location work is removed for the same reason.
        disposables.dispose();
        handlerSearch.removeMessages(0);
        if (mLocationManager != null) {
            if (mLocationListener != null) {
                mLocationManager.removeUpdates(mLocationListener);
            }
        }
        if (handlerLoc != null) {
            if (runnableLoc != null) {
                handlerLoc.removeCallbacks(runnableLoc);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inserts banner rows, as NewsModel objects holding a Banner, into the given list in place,
     * cycling through App's cached horizontal banners. Nothing is inserted when no banners are
     * cached.
     */
    private void addBannersToNews(List<NewsModel> data) {
        ArrayList<Banner> banners = App.getInstance().getBannersEvents();
        int period = App.getInstance().getBannersPeriod();
        if (banners != null && banners.size() > 0) {
            for (int i = 0; i <= data.size(); i++) {
                // A banner goes before the row whenever newsPosition is a multiple of period - 1.
                // E.g. period 4 and news n0..n4 give B n0 n1 n2 B n3 n4. The i != data.size() test
                // keeps a banner from being added after the last row.
                if (i != data.size() && newsPosition % (period - 1) == 0) {
                    NewsModel nm = new NewsModel();
                    nm.setBanner(banners.get(bannerPosition));
                    data.add(i, nm);
                    bannerPosition++;
                    // Steps onto the news row the banner pushed forward; the increment below then
                    // counts that row.
                    i++;
                    addedBanners++;
                    // Wraps to the first banner once all have been used, counting the completed
                    // pass in cycles.
                    if (banners.size() <= bannerPosition) {
                        cycles++;
                        bannerPosition = 0;
                    }
                }
                if (i < data.size())
                    newsPosition++;
            }
        }
    }

    /**
     * Callback that getLocation hands a location to; loadData's near branch supplies one that
     * stores the fix and reloads.
     */
    private abstract class MyOnLocationChangeListener {
        abstract void onLocationChange(Location loc);
    }

    /**
     * Resets the page index and every banner counter. It runs before each fresh load and after
     * each result, so banner placement restarts with every response.
     */
    private void clearPagination() {
        numberPage = 0;
        addedBanners = 0;
        lastAddedBunner = -1;
        cycles = 1;
        newsPosition = 0;
        bannerPosition = 0;
    }

    /**
     * Fetches the full-screen banner. Its "banners" field may hold an array, of which the first
     * entry is kept, or a single object or JSON null, both handled in the catch. The download time
     * is recorded in both branches.
     */
    @SuppressLint("CheckResult")
    private void getBannersFull() {
        disposables.add(AlefQuery.getBanners(SharedPreferencesUtil.getToken(), "full")
                .subscribeOn(Schedulers.io())
                .map(jsonElement -> ResponseHelper.responseDataOrThrow(jsonElement, json -> json))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(json -> {
                    Banner banner;
                    try {
                        // Gson's getAsJsonArray throws ClassCastException when the member is not
                        // an array, which sends an object or null into the catch below.
                        ArrayList<Banner> items = App.GSON.fromJson(json.getAsJsonArray("banners").toString(),
                                new TypeToken<ArrayList<Banner>>() {
                                }.getType());
                        SharedPreferencesUtil.writeDownloadDate(System.currentTimeMillis());
                        if (items != null && items.size() > 0) {
                            SharedPreferencesUtil.writeBannerFull(items.get(0));
                            showBannerFull();
                        }
                    } catch (ClassCastException e) {
                        JsonElement itemElement = json.get("banners");
                        if (!(itemElement instanceof JsonNull)) {
                            banner = App.GSON.fromJson(itemElement.toString(),
                                    new TypeToken<Banner>() {
                                    }.getType());
                        } else {
                            banner = null;
                        }
                        SharedPreferencesUtil.writeDownloadDate(System.currentTimeMillis());
                        if (banner != null) {
                            SharedPreferencesUtil.writeBannerFull(banner);
                            showBannerFull();
                        }
                    }
                    // Chains to the horizontal banners here on success and, below, on error.
                    getBannersHorizontal();
                }, e -> getBannersHorizontal()));
    }

    /**
     * Fetches horizontal banners and banner_pos, caches them in App, then loads events so
     * addBannersToNews can mix them in.
     */
    @SuppressLint("CheckResult")
    private void getBannersHorizontal() {
        disposables.add(AlefQuery.getBanners(SharedPreferencesUtil.getToken(), "horizontal")
                .subscribeOn(Schedulers.io())
                .map(jsonElement -> ResponseHelper.responseDataOrThrow(jsonElement, json -> json))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(json -> {
                    ArrayList<Banner> items = App.GSON.fromJson(json.getAsJsonArray("banners").toString(),
                            new TypeToken<ArrayList<Banner>>() {
                            }.getType());
                    int bannerPos = json.getAsJsonPrimitive("banner_pos").getAsInt();
                    App.getInstance().setBanners(items, bannerPos);
                    loadData(null, numberPage, false);
                }, e -> {
                    // Other errors, such as a lost connection, load the events without banners;
                    // that load shows the retry view if it fails too.
                    if (e instanceof ResponseException) {
                        onResponseException((ResponseException) e);
                    } else {
                        loadData(null, numberPage, false);
                    }
                }));
    }


    /**
     * Location state shared by onCreate, loadData, getLocation and the lifecycle methods: the
     * system manager, the one-shot listener for near loads, the handler and runnable of the
     * 20-second timeout, and the newest fix.
     */
    LocationManager mLocationManager;
    LocationListener mLocationListener;
    Handler handlerLoc;
    Runnable runnableLoc;
    Location lastLocation;

    /**
     * Delivers a location to the callback: at once if lastLocation is set, otherwise through a
     * single update from GPS, or from network when GPS is off. With permission missing or neither
     * provider enabled nothing is delivered, and loadData's timeout takes over.
     */
    @SuppressLint("MissingPermission")
    private void getLocation(MyOnLocationChangeListener onLocationChangeListener) {
        try {
            // Built once and kept, so it keeps calling the callback passed on the first call;
            // later calls reach their own callback only through the known-fix branch below.
            if (mLocationListener == null)
                mLocationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        if (mLocationManager != null)
                            if (mLocationListener != null)
                                mLocationManager.removeUpdates(mLocationListener);
                        if (handlerLoc != null) {
                            if (runnableLoc != null)
                                handlerLoc.removeCallbacks(runnableLoc);
                        }
                        // Stops updates and the timeout before handing the fix on, so a late
                        // timeout cannot switch the mode back to "all".
                        onLocationChangeListener.onLocationChange(location);
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {

                    }

                    @Override
                    public void onProviderEnabled(String provider) {

                    }

                    @Override
                    public void onProviderDisabled(String provider) {

                    }
                };
            if (lastLocation == null) {
                if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                            REQUEST_PERMISSION_LOCATION);
                } else {
                    boolean gpsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    boolean networkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    // A null Looper makes the update arrive on the calling thread, the main thread
                    // here.
                    if (gpsEnabled) {
                        mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, mLocationListener, null);
                    } else if (networkEnabled) {
                        mLocationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, mLocationListener, null);
                    }
                }
            } else {
                // Known fix: cancels the timeout loadData just posted and reports the fix
                // synchronously.
                if (handlerLoc != null) {
                    if (runnableLoc != null)
                        handlerLoc.removeCallbacks(runnableLoc);
                }
                onLocationChangeListener.onLocationChange(lastLocation);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each time the screen becomes visible, asks for one fresh fix for the activity's own
     * listener, GPS first; that fix only updates lastLocation and starts no load.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_PERMISSION_LOCATION);
        } else {
            try {
                boolean gpsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean networkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                if (gpsEnabled) {
                    mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null);
                } else if (networkEnabled) {
                    mLocationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null);
                }
            } catch (Exception e) {
            }
        }
    }


    private String singleSelectedEventSource;

    /**
     * Only refreshes the shared fix used by the next near load.
     */
    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Cancels the onStart update if it has not arrived yet.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
    }


    /**
     * Only the first result, coarse location, is checked; once granted, lastLocation is seeded
     * from the network cache or GPS as in onCreate.
     */
    @Override
    @SuppressLint("MissingPermission")
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION_LOCATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                lastLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (lastLocation == null)
                    lastLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    int getContentView() {
        return R.layout.fragment_events;
    }
}
