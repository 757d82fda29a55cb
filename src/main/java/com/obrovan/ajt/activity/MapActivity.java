/*
 * Shows places or events from the server as clustered markers on a Google map, with a search box
 * that filters them on the device. After initAll wires the views, onMapReady (or a granted
 * permission result) builds the cluster manager in setUpMap and then calls processArguments. That
 * either draws the one event passed in the intent or calls loadData for the checked tab. Loaded
 * data goes into a working list and a saved copy; search filters the saved copy into the working
 * list and redraws through addMarkers or addMarkersEvents. Taps on clusters open a list dialog,
 * and taps on info windows open the event screen or offer a place's link.
 */
package com.obrovan.ajt.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obrovan.ajt.R;
import com.obrovan.ajt.adapter.ClusterEventsAdapter;
import com.obrovan.ajt.constants.Constants;
import com.obrovan.ajt.helpers.AlefQuery;
import com.obrovan.ajt.helpers.EventsComparator;
import com.obrovan.ajt.helpers.Functions;
import com.obrovan.ajt.helpers.JsonUtil;
import com.obrovan.ajt.helpers.ResponseException;
import com.obrovan.ajt.helpers.ResponseHelper;
import com.obrovan.ajt.helpers.SharedPreferencesUtil;
import com.obrovan.ajt.helpers.Utils;
import com.obrovan.ajt.model.NewsModel;
import com.obrovan.ajt.parse.JSONParser;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonObject;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Registered in setUpMap as the cluster manager's listener for cluster, item and info-window
 * clicks, and passed to getMapAsync as the map-ready callback.
 */
public class MapActivity extends BaseActivity implements
		ClusterManager.OnClusterClickListener<NewsModel>,
		ClusterManager.OnClusterItemClickListener<NewsModel>,
		ClusterManager.OnClusterItemInfoWindowClickListener<NewsModel>, OnMapReadyCallback {

	/**
	 * Request code given to every requestPermissions call here and matched in
	 * onRequestPermissionsResult.
	 */
	private static final int REQUEST_PERMISSION_LOCATION = 0;
	/**
	 * Places currently drawn, each a string map whose keys addMarkers and search read (name,
	 * address, lat, lng, link, source, keywords); search replaces it with a filtered copy.
	 */
	List<HashMap<String,String>> listPOI;
	/**
	 * Full place list from the last load. search always filters from this list, so a second query
	 * does not narrow the result of the first.
	 */
	List<HashMap<String,String>> saveListPOI;
	/**
	 * Events currently drawn; like listPOI, it is rebuilt from the saved list on each search.
	 */
	List<NewsModel> listPOIEvent;
	/**
	 * Full event list from the last load, or the single intent event in single-marker mode.
	 */
	List<NewsModel> saveListPOIEvent;
	GoogleMap map;
	EditText search;
	RadioGroup switchEvent;
	ImageButton searchBtn;
	LinearLayout mapLL1;
	LinearLayout mapLL2;
	LinearLayout mapLL3;
	ProgressBar progress;
	DisplayMetrics metrics;
	float density;
	private ClusterManager<NewsModel> mClusterManager;
	protected Activity context;
	/**
	 * clickedClusterItem is set by onClusterItemClick and read by the info-window adapter;
	 * detailEvent is the event deserialized from the intent for single-marker mode.
	 */
	NewsModel clickedClusterItem, detailEvent;
	/**
	 * True while the screen is shown (set in initAll and onResume, cleared in onPause and onStop);
	 * toasts are shown only while it is true.
	 */
	boolean viewAdded = false;
	/**
	 * Icon used for every single, unclustered marker.
	 */
	private Bitmap bMap;
	/**
	 * Each screen keeps its own value. initAll sets it from the intent.
	 */
	private boolean singleMarkerSelected = false;
	/**
	 * Background for cluster icons; getClusterIcon draws on a copy, so this bitmap stays blank.
	 */
	Bitmap[] baseBitmaps = new Bitmap[1];
	
	/**
	 * Debounces typing: each change drops the pending message and posts a new one 1000 ms later,
	 * so the search runs only after a second without typing.
	 */
	protected Handler handlerSearch;
	TextWatcher searchTextWatcher;

	/**
	 * Bounds of the markers last drawn, built in addMarkers or addMarkersEvents.
	 */
	LatLngBounds bounds = null;

	/**
	 * Cluster list dialog last opened by showClusterItems; the close button dismisses this
	 * instance.
	 */
	Dialog dialog = null;

	/**
	 * Makes processArguments add the intent event at most once, even if it is reached again
	 * through a later permission result.
	 */
	boolean singleMarkerAdded = false;

	/**
	 * Set once the location permission has been asked for. The prompt pauses and resumes the
	 * screen, so onPause and onResume ask only while this is false.
	 */
	boolean locationPermissionAsked = false;

	/** Loads still running; disposed when the screen is destroyed. */
	private final CompositeDisposable disposables = new CompositeDisposable();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initAll();
	}
	
	/**
	 * Reads the intent, prepares bitmaps and views, and wires every listener before asking for the
	 * map, so onMapReady finds all fields set.
	 */
	public void initAll() {

		context = this;
		initActionBar();
		singleMarkerSelected = getIntent().getBooleanExtra("SINGLE_EVENT_SELECTED", false);
		detailEvent = JsonUtil.deserializeToNews(getIntent().getStringExtra("EXTRA_EVENTS"));
		bMap = Utils.drawableToBitmap(this, R.drawable.ic_label);
		
		metrics = getResources().getDisplayMetrics();
		density = metrics.density;
		
		baseBitmaps[0] = Utils.drawableToBitmap(this, R.drawable.ic_clustermarker);
		
		mapLL1 = findViewById(R.id.mapLL);
		mapLL2 = findViewById(R.id.mapLL2);
		mapLL3 = findViewById(R.id.mapLL3);
		
		search = findViewById(R.id.mapSearch);
		searchBtn = findViewById(R.id.mapSearchButton);
		progress = findViewById(R.id.mapProgressBar);
		switchEvent = findViewById(R.id.mapSwitch);
		
		ImageButton mapGetMyLoc = findViewById(R.id.mapGetMyLoc);
		
		search.setTypeface(Constants.PFSquareSansPro_Regular);
		RadioButton places = findViewById(R.id.switchPlaces);
		places.setTypeface(Constants.PFSquareSansPro_Bold);
		RadioButton events = findViewById(R.id.switchEvents);
		events.setTypeface(Constants.PFSquareSansPro_Bold);
		
		TextView getMyLoc = findViewById(R.id.mapGetMyLocLabel);
		getMyLoc.setTypeface(Constants.PFSquareSansPro_Regular);

		// Live search is off in single-marker mode, because there only one event is shown.
		searchTextWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
									  int arg3) {
				if (!singleMarkerSelected) {
					// Cancels the search queued by the previous keystroke; for example, typing
					// "abc" quickly runs one search for "abc" one second after the "c".
					handlerSearch.removeMessages(0);
					handlerSearch.sendEmptyMessageDelayed(0, 1000);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
										  int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {

			}
		};

		// The query is read when the message fires rather than when the key is typed, so the
		// search uses the latest text.
		handlerSearch = new Handler(msg -> {
			search(search.getText().toString());
			return false;
		});

		// Enter restores the working list from the saved copy and then searches at once, skipping
		// the one-second delay.
		search.setOnKeyListener((v, keyCode, event) -> {
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				if (switchEvent.getCheckedRadioButtonId() == R.id.switchEvents && saveListPOIEvent != null) {
					listPOIEvent = new ArrayList<>(saveListPOIEvent);
				} else if (saveListPOI != null) {
					listPOI = new ArrayList<>(saveListPOI);
				}
				search(search.getText().toString());

				return true;
			}

			return false;
		});
		
		// Switching tabs clears the query and fetches the chosen kind from the server again
		// instead of reusing a saved list.
		switchEvent.setOnCheckedChangeListener((group, checkedId) -> {
			RadioButton placesButton = findViewById(R.id.switchPlaces);
			RadioButton eventsButton = findViewById(R.id.switchEvents);
			placesButton.setTypeface(Constants.PFSquareSansPro_Bold);
			eventsButton.setTypeface(Constants.PFSquareSansPro_Bold);
			if (checkedId == R.id.switchEvents) {
				eventsButton.setTextColor(ContextCompat.getColor(context, R.color.button_text_color));
				placesButton.setTextColor(ContextCompat.getColor(context, R.color.button_pressed_color));
				search.setText("");
				loadData(true);
			} else if (checkedId == R.id.switchPlaces) {
				placesButton.setTextColor(ContextCompat.getColor(context, R.color.button_text_color));
				eventsButton.setTextColor(ContextCompat.getColor(context, R.color.button_pressed_color));
				search.setText("");
				loadData(false);
			}
		});

		// Centers on the current fix at zoom 13. Without the my-location layer or a fix it shows a
		// toast, but only while the screen is shown.
		mapGetMyLoc.setOnClickListener(view -> {
			if (map != null && map.isMyLocationEnabled() && map.getMyLocation() != null) {
				LatLng coordinate = new LatLng(map.getMyLocation().getLatitude(), map.getMyLocation().getLongitude());
				CameraUpdate yourLocation = CameraUpdateFactory
						.newCameraPosition(new CameraPosition.Builder()
								.target(coordinate).zoom(13).build());
				map.animateCamera(yourLocation);
			} else if (viewAdded) {
				Functions.showToast(context, getString(R.string.toast_map_define_location_fail));
			}
		});
		
		// Does the same as Enter in the search box: reset the working list, then search
		// immediately.
		searchBtn.setOnClickListener(view -> {
			if (switchEvent.getCheckedRadioButtonId() == R.id.switchEvents && saveListPOIEvent != null) {
				listPOIEvent = new ArrayList<>(saveListPOIEvent);
			} else if (saveListPOI != null){
				listPOI = new ArrayList<>(saveListPOI);
			}
			search(search.getText().toString());
		});

		// getMapAsync calls onMapReady later, once the map exists; everything that draws waits for
		// that call.
		viewAdded = true;
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.mapThis);
		mapFragment.getMapAsync(this);
	}
	
	public void initActionBar() {
		setMenuContentPosition(MAP);
		setActionBarTitle(getString(R.string.title_map).toUpperCase());
	}

	/**
	 * Clears viewAdded so that late load results do not show toasts while the screen is hidden.
	 */
	public void onPause() {
		super.onPause();
		viewAdded = false;
		if(search != null) search.setText("");
		if(map != null) {
			// The my-location layer is turned off while paused. The permission is asked for if it is
			// missing and has not been asked for yet.
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				if (!locationPermissionAsked) {
					locationPermissionAsked = true;
					ActivityCompat.requestPermissions(this,
							new String[] {Manifest.permission.ACCESS_COARSE_LOCATION,
									Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_LOCATION);
				}
			} else {
				map.setMyLocationEnabled(false);
			}
		}
		search.setText("");
		// Removing the watcher keeps later text changes from queuing searches while paused.
		search.removeTextChangedListener(searchTextWatcher);
	}

	/**
	 * Turns the my-location layer back on when a location permission is held, mirroring onPause.
	 */
	public void onResume() {		
		super.onResume();
		viewAdded = true;
		if (map != null) {
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				if (!locationPermissionAsked) {
					locationPermissionAsked = true;
					ActivityCompat.requestPermissions(this,
							new String[] {Manifest.permission.ACCESS_COARSE_LOCATION,
									Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_LOCATION);
				}
			} else {
				map.setMyLocationEnabled(true);
			}
		}
		// onPause removed the live search; it comes back once data has been loaded.
		if (!singleMarkerSelected && (saveListPOIEvent != null || saveListPOI != null)) {
			search.addTextChangedListener(searchTextWatcher);
		}
	}
	
	public void onStop() {
		viewAdded = false;
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Disposing the pending loads stops their callbacks from touching views after the screen
		// is gone.
		disposables.dispose();
	}

	/**
	 * Reads the map and mClusterManager fields in its constructor, so it can only be created after
	 * setUpMap has assigned both.
	 */
	private class NewsModelRenderer extends DefaultClusterRenderer<NewsModel> {
		/**
		 * A group becomes one numbered marker only above this size: four nearby items stay
		 * separate, while five merge into a cluster.
		 */
		public static final int MIN_CLUSTER_SIZE = 4;

		public NewsModelRenderer() {
			super(context, map, mClusterManager);
		}

		@Override
		protected void onBeforeClusterItemRendered(NewsModel item,
				MarkerOptions markerOptions) {
			markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bMap));
		}

		@Override
		protected void onBeforeClusterRendered(Cluster<NewsModel> cluster,
				MarkerOptions markerOptions) {
			// The cluster marker shows its item count, drawn by getClusterIcon.
			markerOptions.icon(getClusterIcon(cluster.getSize()));
		}

		@Override
		protected boolean shouldRenderAsCluster(Cluster<NewsModel> cluster) {
			return cluster.getSize() > MIN_CLUSTER_SIZE;
		}

	}

	/**
	 * Needs map to be set. It routes camera-idle, marker-click and info-window events through the
	 * cluster manager, which reclusters and calls this activity's listeners. It then starts at a
	 * fixed center, zoom 10.
	 */
	private void setUpMap() {
		map.getUiSettings().setMyLocationButtonEnabled(false);
		map.getUiSettings().setZoomControlsEnabled(true);
		map.getUiSettings().setCompassEnabled(false);

		mClusterManager = new ClusterManager<>(context, getMap());

		mClusterManager.setRenderer(new NewsModelRenderer());
		// When the camera stops, the manager reclusters for the new zoom.
		map.setOnCameraIdleListener(mClusterManager);
		map.setOnMarkerClickListener(mClusterManager);
		map.setOnInfoWindowClickListener(mClusterManager);

		// The marker manager forwards info-window requests to the adapter set on its marker
		// collection below.
		map.setInfoWindowAdapter(mClusterManager.getMarkerManager());
		mClusterManager.setOnClusterClickListener(this);
		mClusterManager.setOnClusterItemClickListener(this);
		mClusterManager.setOnClusterItemInfoWindowClickListener(this);
		mClusterManager.getMarkerCollection().setOnInfoWindowAdapter(
				new CustomAdapterForClusterItems());

		LatLng mapCenter = new LatLng(55.754684, 37.623164);
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(mapCenter, 10));

	}

	public GoogleMap getMap() {
		return map;
	}

	/**
	 * In single-marker mode it turns off live search and draws the intent event. Otherwise it
	 * loads the checked tab, but only when online; offline it does nothing and shows no toast.
	 */
	private void processArguments() {
		if (singleMarkerSelected) {
			search.removeTextChangedListener(searchTextWatcher);
			if (!singleMarkerAdded) {
				addSingleMarker();
			}
		} else {
			if (Functions.checkOnline(context)) {
				if (switchEvent.getCheckedRadioButtonId() == R.id.switchEvents) {
					loadData(true);
				} else {
					loadData(false);
				}
			}
		}

	}

	/**
	 * Clearing singleMarkerSelected means that once a tab is picked, the screen leaves
	 * single-marker mode for good. The request and parsing run on an IO thread and results arrive
	 * on the main thread. A ResponseException goes to onResponseException and any other error to
	 * onError; doFinally hides the progress bar in every case.
	 */
	@SuppressLint("CheckResult")
	private void loadData(boolean isEvent) {
		if (map != null) map.clear();
		if (Functions.checkOnline(context)) {
			mapLL1.setVisibility(View.VISIBLE);
			mapLL2.setVisibility(View.VISIBLE);
			mapLL3.setVisibility(View.VISIBLE);
			searchBtn.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
			singleMarkerSelected = false;
			disposables.add((isEvent ? AlefQuery.getAllEvents(SharedPreferencesUtil.getToken()) :
            AlefQuery.getPOIList(SharedPreferencesUtil.getToken())).subscribeOn(Schedulers.io())
                    .map(response -> ResponseHelper.responseDataOrThrow(response,
                        MapActivity::parseJsonObject))
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(() -> progress.setVisibility(View.GONE))
                    .subscribe(this::dataLoaded, e -> {
				        progress.setVisibility(View.GONE);
				        if (e instanceof ResponseException) {
                            onResponseException((ResponseException) e);
				        } else {
                            onError();
                        }
                    }));
		} else {
			onError();
		}
	}

	/**
	 * Converts Gson's tree to org.json by printing it and parsing the text again; a Gson object
	 * prints as "{...}", so the token read is a JSONObject.
	 */
	private static JSONObject parseJsonObject(JsonObject jo) throws JSONException {
		return (JSONObject) new JSONTokener(jo.toString()).nextValue();
	}

	/**
	 * Reads the checked tab to decide how to parse. The saved list is a separate copy, so
	 * filtering the working list never changes it.
	 */
	private void dataLoaded(JSONObject response) {
		search.addTextChangedListener(searchTextWatcher);
		JSONParser jParser = new JSONParser(context);
		if (switchEvent.getCheckedRadioButtonId() == R.id.switchEvents) {
			listPOIEvent = jParser.getNewsAndEvents(response);
			saveListPOIEvent = new ArrayList<>(listPOIEvent);
			addMarkersEvents();
		} else {
			listPOI = jParser.getPOI(response);
			saveListPOI = new ArrayList<>(listPOI);
			addMarkers();
		}
	}

	/**
	 * Brings back the search button so the user can retry, and shows a toast only while the screen
	 * is shown.
	 */
	public void onError() {
		searchBtn.setVisibility(View.VISIBLE);
		progress.setVisibility(View.GONE);
		if (viewAdded) Functions.showToast(context,
				getString(R.string.toast_map_connect_error));
	}
	
	private void addMarkers() {
		// Before the map is set up there is nothing to draw on; the load that follows setUpMap
		// brings the data again.
		if (mClusterManager == null) return;
		mClusterManager.clearItems();
		// Clustering right after clearItems removes the old markers from the map at once, even
		// when the new list turns out empty.
		mClusterManager.cluster();

		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		if (listPOI != null && listPOI.size() > 0) {
			for (int i = 0; i < listPOI.size(); i++) {
				NewsModel markerItem = new NewsModel();

				// Id "-2" marks a place; the info window, the info-window click and the cluster
				// dialog check it to show or follow the link.
				markerItem.setId("-2");
				markerItem.setEvent_address(listPOI.get(i).get("address"));
				markerItem.setTitle(listPOI.get(i).get("name"));
				markerItem.setEvent_lat(listPOI.get(i).get("lat"));
				markerItem.setEvent_lng(listPOI.get(i).get("lng"));
				markerItem.setTxt(listPOI.get(i).get("link"));

				// Every place widens the bounds, so the camera later fits all of them.
				builder.include(new LatLng(
						Double.parseDouble(listPOI.get(i).get("lat")),
						Double.parseDouble(listPOI.get(i).get("lng"))));
				mClusterManager.addItem(markerItem);
			}

			bounds = builder.build();
			showBoundsOfMarkers(bounds);

			searchBtn.setVisibility(View.VISIBLE);
			progress.setVisibility(View.GONE);
			mClusterManager.cluster();

		} else {
			searchBtn.setVisibility(View.VISIBLE);
			progress.setVisibility(View.GONE);
			if (viewAdded) Functions.showToast(context,
					getString(R.string.toast_map_search_not_found));
		}
	}
	
	/**
	 * Adds only events with coordinates: an event is skipped if its lat or lng is "0" or empty, so
	 * lat "0" with lng "37.6" is skipped.
	 */
	private void addMarkersEvents() {
		if (map == null || mClusterManager == null) return;
		mClusterManager.clearItems();
		mClusterManager.cluster();

		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		if (listPOIEvent != null && listPOIEvent.size() > 0) {
			for (int i = 0; i < listPOIEvent.size(); i++) {
				if (!listPOIEvent.get(i).getEvent_lat().equals("0") && !listPOIEvent.get(i).getEvent_lng().equals("0") && !listPOIEvent.get(i).getEvent_lat().equals("") && !listPOIEvent.get(i).getEvent_lng().equals("")) {
					mClusterManager.addItem(listPOIEvent.get(i));
					builder.include(listPOIEvent.get(i).getPosition());
				}
			}

			bounds = builder.build();
			showBoundsOfMarkers(bounds);

			searchBtn.setVisibility(View.VISIBLE);
			progress.setVisibility(View.GONE);
			mClusterManager.cluster();

		} else {
			searchBtn.setVisibility(View.VISIBLE);
			progress.setVisibility(View.GONE);
			if (viewAdded) Functions.showToast(context, getString(R.string.toast_map_search_not_found));
		}

	}

	/**
	 * Hides the search panels and shows just the intent event. The saved list still gets the
	 * event, or a null entry if there is none; if the coordinates do not parse, the marker is
	 * added but the camera stays where it was.
	 */
	private void addSingleMarker() {
		singleMarkerAdded = true;
		map.clear();
		mClusterManager.clearItems();
		mapLL1.setVisibility(View.GONE);
		mapLL2.setVisibility(View.GONE);
		mapLL3.setVisibility(View.GONE);
		NewsModel newsModel = detailEvent;

		saveListPOIEvent = new ArrayList<>();
		saveListPOIEvent.add(newsModel);

		if (newsModel != null) {
			listPOIEvent = new ArrayList<>();
			listPOIEvent.add(newsModel);
			mClusterManager.addItem(newsModel);
			mClusterManager.cluster();
            LatLng mapCenter;
			try {
				mapCenter = new LatLng(Double.parseDouble(newsModel.getEvent_lat()), Double.parseDouble(newsModel.getEvent_lng()));
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(mapCenter,
						13));
			} catch (Exception e) {
				searchBtn.setVisibility(View.VISIBLE);
				progress.setVisibility(View.GONE);
				return;
			}
			searchBtn.setVisibility(View.VISIBLE);
			progress.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Matches a case-insensitive substring: events on title, address, source and text, places on
	 * name, address, source and keywords. For example, "park" matches "Central Park". An empty
	 * query restores the full saved list, and a query against an empty or missing saved list
	 * changes nothing.
	 */
	private void search(String searchString) {
		if (searchString != null && searchString.length() > 0) {
			if (switchEvent.getCheckedRadioButtonId() == R.id.switchEvents && saveListPOIEvent != null && saveListPOIEvent.size() > 0) {
				List<NewsModel> tempList = new ArrayList<>();
				for (int i = 0; i < saveListPOIEvent.size(); i++) {
					if (saveListPOIEvent.get(i).getTitle().toUpperCase().contains(searchString.toUpperCase()) || saveListPOIEvent.get(i).getEvent_address().toUpperCase().contains(searchString.toUpperCase())
							|| saveListPOIEvent.get(i).getSource().toUpperCase().contains(searchString.toUpperCase()) || saveListPOIEvent.get(i).getTxt().toUpperCase().contains(searchString.toUpperCase())) {
						tempList.add(saveListPOIEvent.get(i));						
					}						
				}
				listPOIEvent = new ArrayList<>(tempList);
				addMarkersEvents();		
				// Returning here keeps the place branch from also running while the events tab is
				// checked.
				return;
			} 
			
			if (switchEvent.getCheckedRadioButtonId() != R.id.switchEvents && saveListPOI != null && saveListPOI.size() > 0) {
				List<HashMap<String,String>> tempList = new ArrayList<>();
				for (int i = 0; i < saveListPOI.size(); i++) {
					if (saveListPOI.get(i).get("name").toUpperCase().contains(searchString.toUpperCase()) || saveListPOI.get(i).get("address").toUpperCase().contains(searchString.toUpperCase())
							|| saveListPOI.get(i).get("source").toUpperCase().contains(searchString.toUpperCase()) || saveListPOI.get(i).get("keywords").toUpperCase().contains(searchString.toUpperCase())) {
						tempList.add(saveListPOI.get(i));						
					}						
				}
				listPOI = new ArrayList<>(tempList);
				addMarkers();				
			}			
			
		} else {
			if (switchEvent.getCheckedRadioButtonId() == R.id.switchEvents) {
				listPOIEvent = saveListPOIEvent != null ? new ArrayList<>(saveListPOIEvent) : null;
				addMarkersEvents();
			} else {
				listPOI = saveListPOI != null ? new ArrayList<>(saveListPOI) : null;
				addMarkers();
			}

		}
	}

	/**
	 * Without either location permission it asks for it and leaves setup to
	 * onRequestPermissionsResult. Otherwise it sets up the map and loads the data right away.
	 */
	@Override
	public void onMapReady(GoogleMap gMap) {
		map = gMap;

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) findViewById(
				R.id.mapHolder).getLayoutParams();
		layoutParams.topMargin = 0;
		layoutParams.leftMargin = 0;
		layoutParams.rightMargin = 0;

		if (map != null) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                locationPermissionAsked = true;
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_LOCATION);
            } else {
                setUpMap();
                processArguments();
                map.setMyLocationEnabled(true);
            }
		}
	}	

	/**
	 * An event on the events tab opens its detail screen with the item serialized into the intent.
	 * A place, or any item on the places tab, offers its link instead. In single-marker mode the
	 * tap does nothing.
	 */
	@Override
	public void onClusterItemInfoWindowClick(NewsModel item) {
		if (!item.getId().equals("-1") && !item.getId().equals("-2") && switchEvent.getCheckedRadioButtonId() == R.id.switchEvents && !singleMarkerSelected) {
			startActivity(new Intent(context, EventMoreActivity.class).putExtra("EXTRA_EVENTS", JsonUtil.serialize(item)));
		} else if (!singleMarkerSelected){
			showPOILinkNotification(item.getTxt());
		}
	}

	/**
	 * Remembers the item for the info-window adapter. Returning false lets the default marker
	 * handling run, which shows the info window.
	 */
	@Override
	public boolean onClusterItemClick(NewsModel item) {
		clickedClusterItem = item;
		return false;
	}

	/**
	 * Opens the list dialog, and returning false lets the default marker handling run as well.
	 */
	@Override
	public boolean onClusterClick(Cluster<NewsModel> cluster) {
		showClusterItems((List<NewsModel>) cluster.getItems(), map);
		return false;
	}

	/**
	 * Builds contents from clickedClusterItem rather than from the marker argument, relying on
	 * onClusterItemClick having run first. When nothing has been clicked it returns null, so the
	 * map uses its default contents.
	 */
	class CustomAdapterForClusterItems implements GoogleMap.InfoWindowAdapter {

		@Override
		public View getInfoContents(Marker marker) {
			View myContentsView = null;
			if (clickedClusterItem != null) {
				Context contextThemeWrapper = new ContextThemeWrapper(context,
						R.style.TransparentBackground);
				LayoutInflater inflater = (LayoutInflater) contextThemeWrapper
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				myContentsView = inflater.inflate(R.layout.custom_info_window_map, null);

				TextView title = myContentsView.findViewById(R.id.infoWindowTitle);
				TextView address = myContentsView.findViewById(R.id.infoWindowAddress);
				title.setText(clickedClusterItem.getTitle());
				title.setTextColor(clickedClusterItem.getTitle().equals(getString(R.string.without_title)) ?
						getResources().getColor(R.color.black) : getResources().getColor(android.R.color.black));
				address.setText(clickedClusterItem.getEvent_address());
				// Only places (id "-2") show their link, underlined in blue.
				if (clickedClusterItem.getId().equals("-2")) {
					TextView link = myContentsView.findViewById(R.id.infoWindowLink);
					link.setVisibility(View.VISIBLE);
					link.setText(Html.fromHtml("<u>" + clickedClusterItem.getTxt() + "</u>"));
					link.setTextColor(Color.BLUE);
				}
				return myContentsView;
			}
			return myContentsView;
		}

		/**
		 * Returning null keeps the default window frame and fills it with getInfoContents.
		 */
		@Override
		public View getInfoWindow(Marker marker) {
			return null;
		}

	}

	/**
	 * Draws the count on a copy of the base bitmap at 13 dp text size; counts of 100 and above
	 * show "+99". The baseline is (height − textHeight) / 2.25 − textTop − 4 dp. For example,
	 * height 100, text height 20, top −20 and density 2 give 80/2.25 + 20 − 8 ≈ 47.6 px.
	 */
	public BitmapDescriptor getClusterIcon(int clusterSize) {
		
		int scaledTextSize = (int) (13 * density);		
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		Rect textRect = new Rect();
		p.setColor(Color.BLACK);
		p.setTextAlign(Paint.Align.CENTER);
		p.setTextSize(scaledTextSize);
		
		Bitmap mutableBitmap = baseBitmaps[0].copy(Bitmap.Config.ARGB_8888, true);

		String text;
		if (clusterSize < 100) {
			text = String.valueOf(clusterSize);
		} else {
			text = "+99";
		}
		p.getTextBounds(text, 0, text.length(), textRect);
		
		Canvas canvas = new Canvas(mutableBitmap);
		float textX = canvas.getWidth() / 2f;
		float textY = (canvas.getHeight() - textRect.height()) / 2.25f - textRect.top - density * 4;
		canvas.drawText(text, textX, textY, p);
		
		return BitmapDescriptorFactory.fromBitmap(mutableBitmap);
	}

	/**
	 * Fits the bounds with 100 dp padding. Moving to bounds throws IllegalStateException before
	 * the map view has been laid out; in that case it waits for the next global layout of the map
	 * view and retries once, removing the listener first.
	 */
	private void showBoundsOfMarkers(final LatLngBounds boundsOfMarkers) {
		final int padding = (int) Functions.dipToPixels(metrics, 100);
		CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(boundsOfMarkers,
				padding);
		if (getMap() != null) {
			try {
				getMap().moveCamera(cu);
			} catch (IllegalStateException e) {
				Fragment fragment = getSupportFragmentManager()
						.findFragmentById(R.id.mapThis);
				final View mapView = fragment.getView();
				if (mapView.getViewTreeObserver().isAlive()) {
					mapView.getViewTreeObserver().addOnGlobalLayoutListener(
							new ViewTreeObserver.OnGlobalLayoutListener() {
								@SuppressLint("NewApi")
								@Override
								public void onGlobalLayout() {
									// We check which build version we are using.
									if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
										mapView.getViewTreeObserver()
												.removeGlobalOnLayoutListener(
														this);
									} else {
										mapView.getViewTreeObserver()
												.removeOnGlobalLayoutListener(
														this);
									}

									getMap().moveCamera(
											CameraUpdateFactory.newLatLngBounds(
													boundsOfMarkers, padding));
								}

							});
				}
			}
		}
	}

	/**
	 * Shows the cluster's items in a full-screen translucent dialog. Back does not close it, but a
	 * touch outside or the close button does. Tapping a place offers its link, and tapping an
	 * event opens its detail screen.
	 */
	public void showClusterItems(final List<NewsModel> items, final GoogleMap map) {

		dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.CENTER);

		dialog.setContentView(R.layout.custom_cluster_info_window_map);
		final ListView listView = dialog.findViewById(R.id.detailClusterList);
		// Places (ids "-1" / "-2") keep their order, events are sorted
		if (items != null && !items.get(0).getId().equals("-1") && !items.get(0).getId().equals("-2")) {
			// Sorts the cluster's own list in place, so the adapter and the click handler share
			// the same order and positions.
			Collections.sort(items, new EventsComparator());
		}
		listView.setAdapter(new ClusterEventsAdapter(items, this));
		listView.setOnItemClickListener((parent, view, position, id) -> {
			if (items.get(position).getId().equals("-1") || items.get(position).getId().equals("-2")) {
				showPOILinkNotification(items.get(position).getTxt());
			} else {
				startActivity(new Intent(context, EventMoreActivity.class).putExtra("EXTRA_EVENTS", JsonUtil.serialize(items.get(position))));
			}
		});

		final View closeButton = dialog.findViewById(R.id.btn_dialog_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT);
		// These flags let touches outside the window pass through and be reported as outside
		// touches, which setCanceledOnTouchOutside uses.
		window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

		dialog.setTitle(null);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Asks whether to open the link. "Yes" fires a VIEW intent for it, and any failure to start
	 * one, such as a bad address or no matching app, shows a toast instead.
	 */
	public void showPOILinkNotification(final String url) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(true);
		builder.setMessage(getString(R.string.toast_map_link_follow) + ' ' + url);
		builder.setNegativeButton(getString(R.string.toast_map_no), null);

		builder.setNeutralButton(getString(R.string.toast_map_yes), (dialog, which) -> {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse(url)));
			} catch (Exception e) {
				Toast.makeText(context,
						getString(R.string.toast_map_wrong_address), Toast.LENGTH_SHORT)
						.show();
			}
		});
		builder.show();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Only the first result is checked, which is coarse location, the first entry in every request
	 * here. If it was denied, setUpMap and processArguments do not run, so nothing is drawn.
	 */
	@SuppressLint("MissingPermission")
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if (requestCode == REQUEST_PERMISSION_LOCATION && grantResults.length > 0) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setUpMap();
				processArguments();
				map.setMyLocationEnabled(true);
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	int getContentView() {
		return R.layout.fragment_event_map;
	}
}
