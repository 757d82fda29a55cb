/*
 * Holds the side-menu navigation shared by the app's screens. onCreate calls initAllBase, which
 * inflates the subclass's layout from getContentView. It then loads the shared fonts, sets up the
 * drawer, custom action bar and menu list, and shows the banner. A stored token that is not empty
 * means logged in, and that decides whether the menu's calendar, map and last entry open the entry
 * screen or the real screen or a logout. Each subclass calls setMenuContentPosition, so choosing
 * its own menu item does not restart it. The adapter's login state is refreshed on each resume.
 */
package com.obrovan.ajt.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obrovan.ajt.R;
import com.obrovan.ajt.adapter.MainMenuAdapter;
import com.obrovan.ajt.constants.Constants;
import com.obrovan.ajt.helpers.AlefQuery;
import com.obrovan.ajt.helpers.LogUtil;
import com.obrovan.ajt.helpers.ResponseHelper;
import com.obrovan.ajt.helpers.SharedPreferencesUtil;
import com.obrovan.ajt.helpers.Utils;
import com.google.firebase.iid.FirebaseInstanceId;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public abstract class BaseActivity extends BannerActivity {

    /**
     * The position constants are indexes into the menu list and are compared with
     * menuContentPosition. isFirstDrawerOpen is static, so the drawer opens on its own only the
     * first time any such screen is created in the process.
     */
    public DrawerLayout drawerLayout; // - root drawer layout
    public ListView drawerList; // - main menu list
    public String[] layers; // - menu items title
    private String[] titles; // - menu items title
    private int menuContentPosition; // - the position of content item in undrawer menu
    private ActionBarDrawerToggle drawerToggle;
    public static final int EVENTS = 1;
    public static final int CALENDAR = 2;
    public static final int MAP = 4;
    public static final int NEWS = 6;
    public static final int ABOUT = 8;
    public static final int LOGIN = 9;
    public static boolean isFirstDrawerOpen = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initAllBase();
    }

    /**
     * Subclasses return the layout to inflate. It must contain the drawer layout, the menu list
     * and the views that initAllBase looks up.
     */
    abstract int getContentView();

    @SuppressLint("CheckResult")
    public void initAllBase () {
        // The content view has to be set before any findViewById below. The fonts loaded here are
        // also the ones subclasses use after super.onCreate returns.
        setContentView(getContentView());

        loadFonts();

        // An empty stored token means logged out. The same check is repeated on every menu click,
        // because the login state can change while this screen stays open.
        boolean isToken = !SharedPreferencesUtil.getToken().equals("");

        /*
        ========================================================================
        drawer init
        ========================================================================
         */

        //init the menu title
        titles = getResources().getStringArray(R.array.main_menu_items);

        // When logged out, the last menu title is replaced with a fixed login label.
        if(!isToken){
            titles[titles.length - 1] = "Вход";
        }

        //get main layout
        drawerLayout = findViewById(R.id.mainMenuDrawerLayout);
        Utils.setupUI(drawerLayout, this);

        //create actionbar toogle
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.app_name, R.string.app_name) {

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                getActionBar().setTitle("МЕНЮ");
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                Utils.hideSoftKeyboard(BaseActivity.this);
            }

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed (View drawerView ) {
                getActionBar().setTitle(getTitle());
            }

        };

        //sets the listener
        drawerLayout.addDrawerListener(drawerToggle);

        //set Custom layout
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setCustomView(R.layout.custom_action_bar);
        // The custom menu button toggles the start drawer, opening it when closed and closing it
        // when open.
        getActionBar().getCustomView().findViewById(R.id.actionBarMenu).setOnClickListener(v -> {
            if (!drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.openDrawer(Gravity.START);
            } else {
                drawerLayout.closeDrawer(Gravity.START);
            }
        });

        getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ffffff")));
        TextView actionBarTitle = getActionBar().getCustomView().findViewById(R.id.actionBarTitle);
        actionBarTitle.setTypeface(Constants.PFSquareSansPro_Regular);

        // layers gets the same replacement of the last item as titles when logged out.
        layers = getResources().getStringArray(R.array.main_menu_items);
        if(!isToken){
            layers[layers.length - 1] = "Вход";
        }

        //sets the menu listener
        drawerList = findViewById(R.id.mainMenuList);
        //adds the menu items titles
        drawerList.setAdapter(new MainMenuAdapter(getApplicationContext()));

        //init the menu listener
        drawerList.setOnItemClickListener((parent, view, position, id) -> {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            Utils.hideSoftKeyboard(BaseActivity.this);

            boolean isLoggedIn = !SharedPreferencesUtil.getToken().equals("");

            // The position matches one of the constants. Positions without a constant, such as 0
            // or 3, reach the default branch and do nothing. For screen items, when the current
            // screen is already that item, only the drawer closes.
            switch (position) {
                case EVENTS:
                    if(getCurrentPosition() != EVENTS) {
                        startActivity(new Intent(this, EventsActivity.class));
                        finish();
                    }
                    drawerLayout.closeDrawer(drawerList);
                    break;
                case CALENDAR:
                    if(getCurrentPosition() != CALENDAR) {
                        // When logged out, the entry screen opens on top without finishing this
                        // one, so going back returns here. When logged in, the target screen
                        // replaces this one.
                        if(!isLoggedIn){
                            startActivity(new Intent(this, EnterActivity.class));
                        } else {
                            startActivity(new Intent(this, CalendarActivity.class));
                            finish();
                        }
                    }
                    drawerLayout.closeDrawer(drawerList);
                    // After the calendar item, the drawer stays locked closed. Every click unlocks
                    // it first.
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);


                    break;
                case MAP:
                    if(getCurrentPosition() != MAP) {
                        if(!isLoggedIn){
                            startActivity(new Intent(this, EnterActivity.class));
                        } else {
                            startActivity(new Intent(this, MapActivity.class));
                            finish();
                        }
                    }
                    drawerLayout.closeDrawer(drawerList);
                    break;
                case NEWS:
                    if(getCurrentPosition() != NEWS) {
                        startActivity(new Intent(this, NewsActivity.class));
                        finish();
                    }
                    drawerLayout.closeDrawer(drawerList);
                    break;
                case ABOUT:
                    if(getCurrentPosition() != ABOUT) {
                        startActivity(new Intent(this, AboutActivity.class));
                        finish();
                    }
                    drawerLayout.closeDrawer(drawerList);
                    break;
                case LOGIN:
                    // The last item opens the entry screen when logged out. Otherwise it logs off
                    // on the server with both the push token and the auth token.
                    if(!isLoggedIn){
                        startActivity(new Intent(this, EnterActivity.class));
                    } else {
                        //log off
                        String token = SharedPreferencesUtil.getToken();
                        String pushToken = SharedPreferencesUtil.getPushToken();

                        // The request runs on the io scheduler and its result passes through
                        // ResponseHelper::okResponseOrThrow. Anything thrown there reaches the
                        // error handler on the main thread.
                        AlefQuery.logOff(pushToken, token)
                                .subscribeOn(Schedulers.io())
                                .map(ResponseHelper::okResponseOrThrow)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(x -> {
                                    SharedPreferencesUtil.setToken("");
                                    SharedPreferencesUtil.writeTokenSent(false);
                                    startActivity(new Intent(getApplicationContext(), EventsActivity.class));
                                    // The Firebase instance id is deleted on a background thread,
                                    // and its outcome, success or error, is ignored.
                                    Single.fromCallable(() -> {
                                                FirebaseInstanceId.getInstance().deleteInstanceId();
                                                return 0;
                                            }).subscribeOn(Schedulers.io()).subscribe(x1 -> {}, e1 -> {});
                                    finish();
                                    LogUtil.d("pushTag", "Sent tokens on logoff");
                                }, th -> {
                                    // Even when the logout request fails, the local token is
                                    // cleared and the user goes to the entry screen.
                                    LogUtil.d("errorTag", "Error: " + th);
                                    SharedPreferencesUtil.setToken("");

                                    startActivity(new Intent(this, EnterActivity.class));
                                    finish();
                                });
                    }
                    break;
                default:
            }

        });

		// onResume in the base class also calls showBannerFull. Because the show time and flag
		// were just written here, that second call right after creation does not show the banner
		// again.
		showBannerFull();

        // Opens the drawer once per process. The static flag is cleared before opening, so later
        // screens start with the drawer closed.
        if(isFirstDrawerOpen){
            isFirstDrawerOpen = false;
            drawerLayout.openDrawer(drawerList);
        }

	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

	@Override
	protected void onResume() {
		super.onResume();
        // The adapter is asked to check the login state again, so menu labels match a login or
        // logout done in another screen.
        if(drawerList != null && drawerList.getAdapter() != null){
            MainMenuAdapter menuAdapter = (MainMenuAdapter) drawerList.getAdapter();
            menuAdapter.checkIsLogged();
            menuAdapter.notifyDataSetChanged();
        }
	}

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if(drawerToggle != null) drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        if(drawerToggle != null) drawerToggle.onConfigurationChanged(newConfig);
    }
	
	protected void loadFonts() {
		// Typefaces are stored in static fields on Constants and created from assets only when not
		// already loaded.
		if(!Constants.isFontAlreadyLoaded()){
			Constants.PFSquareSansPro_Bold = Typeface.createFromAsset(getAssets(), "fonts/PFSquareSansPro-Bold.ttf");
			Constants.PFSquareSansPro_Light = Typeface.createFromAsset(getAssets(), "fonts/PFSquareSansPro-Light.ttf");
			Constants.PFSquareSansPro_Regular = Typeface.createFromAsset(getAssets(), "fonts/PFSquareSansPro-Regular.ttf");
		}
	}
	
	protected void setActionBarTitle(String title) {
        TextView actionBarTitle = getActionBar().getCustomView().findViewById(R.id.actionBarTitle);
        actionBarTitle.setText(title);
	}

    /**
     * Clears the action bar title when the title view exists and records which menu item this
     * screen is. AboutActivity then sets its own title after this call.
     */
    public void setMenuContentPosition(int menuPosition) {
        if(findViewById(R.id.actionBarTitle) != null) {
            setActionBarTitle("");
        }
        this.menuContentPosition = menuPosition;
    }
    
    public int getCurrentPosition() {
        return menuContentPosition;
    }
   
    /**
     * Finishes this screen unless its menu position is NEWS.
     */
    private void terminateCurrentActivity() {
    	if(getCurrentPosition() != NEWS) {
    		finish();
    	}
    }
}
