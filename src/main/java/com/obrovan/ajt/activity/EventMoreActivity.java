/*
 * Shows one event that arrives as JSON through EXTRA_EVENTS: its gallery, title, text, a two-row
 * list for date and place, and a sign-up button, plus a dialog to manage two-hour and six-hour
 * reminders. onCreate parses the event, wires the views, reports the event as opened, builds the
 * reminder dialog and loads the current reminders. getReminders sets isTwoHoursEnabled and
 * isSixHoursEnabled from the server; the dialog buttons only flip these flags locally, and accept
 * sends them in a chain, two-hour first, then six-hour. Network calls run on the io scheduler and
 * deliver results on the main thread, where views are touched.
 */
package com.obrovan.ajt.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obrovan.ajt.R;
import com.obrovan.ajt.adapter.DetailNewsGalleryAdapter;
import com.obrovan.ajt.constants.Constants;
import com.obrovan.ajt.helpers.AlefQuery;
import com.obrovan.ajt.helpers.App;
import com.obrovan.ajt.helpers.JsonUtil;
import com.obrovan.ajt.helpers.ResponseException;
import com.obrovan.ajt.helpers.ResponseHelper;
import com.obrovan.ajt.helpers.SharedPreferencesUtil;
import com.obrovan.ajt.helpers.TopExceptionHandler;
import com.obrovan.ajt.model.NewsModel;
import com.obrovan.ajt.model.Reminder;
import com.obrovan.ajt.parse.DateParser;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

/**
 * This class calls when user select event from 'Calendar'. Which showing information of this event, reminders,
 * link for 'Location Maps' or 'Social Events Calendar' and button for sign up on this event.
 */

public class EventMoreActivity extends BannerActivity {

    /**
     * Intent extra key that holds the event serialized as JSON; this screen reads it in onCreate
     * and passes the same key on to the calendar and map screens.
     */
    public static final String EXTRA_EVENTS = "EXTRA_EVENTS";

    /**
     * Static, so all instances share it; onCreate resets it to 0 each time this screen is created.
     */
    public static int NUMBER_FRAGMENT = 0;

    ImageView ivAlert;
    Button registerOnEventButton;

    /**
     * The event being shown, deserialized from the intent in onCreate; the adapter rows and every
     * request read it, so it must be set before either runs.
     */
    NewsModel data;

    /**
     * Auth token read from preferences in onCreate and sent with the reminder requests; it is
     * loaded before getReminders first runs.
     */
    String mToken = "";
    /**
     * Reminder state for the dialog: set from the server list in getReminders, flipped by the two
     * dialog buttons, and read when accept is pressed to choose add or remove for each offset.
     */
    boolean isTwoHoursEnabled, isSixHoursEnabled;

    ActionBar actionBar;
    ProgressBar customActionBarProgress;

    /**
     * Reminders from the last successful getReminders; each success replaces the whole list.
     */
    ArrayList<Reminder> mReminders = new ArrayList<>();

    /**
     * Views of the reminder dialog, looked up once in createAlertsDialog; getReminders and
     * showAlertsDialog write to them, so they must exist before either runs.
     */
    TextView btnAccept, btnOne, btnTwo;
    Dialog alertsDialog;
    LinearLayout llDialog;
    FrameLayout flProgress;

    /**
     * This base adapter contains structure of the cells, which be appeared, depending on view of the event.
     * Cells can be: date and time of this event, address where the event takes place
     */
    BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // Exactly two rows: position 0 is the event date and position 1 is the event address.
            return 2;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused.
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View eventMoreView = inflater.inflate(R.layout.cell_event_more, null, false);

            AppCompatImageView eventMoreIcon = eventMoreView.findViewById(R.id.cellEventMoreIcon);
            TextView eventMoreCategory = eventMoreView.findViewById(R.id.cellEventMoreCategory);
            TextView eventMoreText = eventMoreView.findViewById(R.id.cellEventMoreText);
            eventMoreCategory.setTypeface(Constants.PFSquareSansPro_Regular);
            eventMoreText.setTypeface(Constants.PFSquareSansPro_Bold);

            if (position == 0) {
                eventMoreIcon.setImageResource(R.drawable.ic_event_calendar);
                eventMoreCategory.setText(getString(R.string.event_more_date));
                // If the date cannot be converted, the stack trace is printed and the row keeps
                // the text from its layout.
                try {
                    eventMoreText.setText(DateParser.convertDateWithTime(data.getEventDate()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                eventMoreIcon.setImageResource(R.drawable.ic_event_location);
                eventMoreCategory.setText(getString(R.string.event_more_place));
                // The address is shown in upper case.
                eventMoreText.setText(data.getEvent_address().toUpperCase());
            }
            return eventMoreView;
        }
    };

    @Override
    @SuppressLint("CheckResult")
    protected void onCreate(Bundle savedInstanceState) {
        // Installed before super.onCreate, so a crash during setup also reaches this handler.
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_more_activity);

        // Every later step reads data, so the event is parsed first.
        data = JsonUtil.deserializeToNews(getIntent().getStringExtra(EXTRA_EVENTS));
        NUMBER_FRAGMENT = 0;

        // Action Bar settings
        actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setCustomView(R.layout.custom_action_bar_more_events);
        actionBar.setDisplayShowCustomEnabled(true);
        mToken = SharedPreferencesUtil.getToken();

        ((TextView)actionBar.getCustomView().findViewById(R.id.actionBarDetailTitle)).setTypeface(Constants.PFSquareSansPro_Regular);
        ((TextView)actionBar.getCustomView().findViewById(R.id.actionBarDetailTitle)).setText(getString(R.string.title_feed_events).toUpperCase());

        AppCompatImageButton backArrowImageButton = actionBar.getCustomView().findViewById(R.id.actionBarDetailBack);
        ivAlert = actionBar.getCustomView().findViewById(R.id.iv_alert);
        customActionBarProgress = actionBar.getCustomView().findViewById(R.id.customActionBarProgress);

        registerOnEventButton = findViewById(R.id.eventRegister);
        // Sign-up opens the questionnaire for this event's id.
        registerOnEventButton.setOnClickListener(
                v -> startActivity(QuestionaryActivity.createIntent(data.getId()))
        );

        backArrowImageButton.setOnClickListener(
                v -> finish()
        );

        // Tells the server the event was opened; both the result and any error are dropped, so
        // this call never changes the screen.
        AlefQuery.getEventItemOpened(data.getId(), SharedPreferencesUtil.getToken())
                .subscribeOn(Schedulers.io())
                .map(ResponseHelper::okResponseOrThrow)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        b -> {},
                        e -> {}
                );

        // Initializing gallery with photos of the event
        final Gallery gallery = findViewById(R.id.eventMoreGallery);

        // With one image, the arrows are dimmed to alpha 80 of 255 and the gallery background is
        // made transparent; with no images, the whole gallery frame is hidden.
        if (data.getImages() != null && data.getImages().size() > 0) {
            if (data.getImages().size() == 1) {
                gallery.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                ((ImageView) findViewById(R.id.eventMoreArrowLeft)).setAlpha(80);
                ((ImageView) findViewById(R.id.eventMoreArrowRight)).setAlpha(80);
            }
            gallery.setAdapter(new DetailNewsGalleryAdapter(getApplicationContext(), data.getImages()));
        } else {
            findViewById(R.id.eventMoreFrameGallery).setVisibility(View.GONE);
        }

        gallery.setOnItemClickListener((parent, view, position, id) -> {
            String images[] = new String[data.getImages().size()];
            for (int j = 0; j < data.getImages().size(); j++) {
                images[j] = data.getImages().get(j);
            }

            Intent intent = new Intent(getApplicationContext(), FullScreenViewActivity.class);
            // Gallery positions can run past the image list, so the position is reduced modulo the
            // image count: with 3 images, position 901 gives 901 - 300 * 3 = 1, the second image.
            intent.putExtra("position", position - (position / data.getImages().size() * data.getImages().size()));
            intent.putExtra("images", images);
            startActivity(intent);
        });

        ivAlert.setOnClickListener(
                v -> showAlertsDialog()
        );

        if (data.getImages() != null && data.getImages().size() > 1) {
            // Starts on a multiple of the image count, so the reduced index is 0 and the first
            // image shows; with 4 images, the selection is 1200.
            gallery.setSelection(data.getImages().size() * 300);
        }

        TextView title = findViewById(R.id.eventMoreTitle);
        TextView subTitle = findViewById(R.id.eventMoreText);
        ImageView imageView = findViewById(R.id.eventMoreImg);
        ListView listView = findViewById(R.id.eventMoreList);
        listView.setAdapter(adapter);
        // Row 0 opens the calendar screen and row 1 opens the map screen; each gets the event as
        // JSON with SINGLE_EVENT_SELECTED set to true.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (position == 0) {
                startActivity(new Intent(this, CalendarDetailActivity.class).putExtra(EXTRA_EVENTS,
                        JsonUtil.serialize(data)).putExtra("SINGLE_EVENT_SELECTED", true));
            } else {
                startActivity(new Intent(this, MapDetailActivity.class).putExtra(EXTRA_EVENTS,
                        JsonUtil.serialize(data)).putExtra("SINGLE_EVENT_SELECTED", true));
            }
        });

        subTitle.setText(data.getTxt());
        title.setText(data.getTitle());
        title.setTextColor(data.getTitle().equals(getString(R.string.without_title))
                ? getResources().getColor(R.color.black) : getResources().getColor(android.R.color.black));
        Picasso.get()
                .load(data.getImg())
                .placeholder(R.drawable.ic_event_back)
                .into(imageView);

        subTitle.setTypeface(Constants.PFSquareSansPro_Regular);
        title.setTypeface(Constants.PFSquareSansPro_Bold);

        // Loading state: the spinner shows and the alert icon is hidden until getReminders
        // answers and swaps them back.
        customActionBarProgress.setVisibility(View.VISIBLE);
        ivAlert.setVisibility(View.INVISIBLE);

        // The dialog is built before getReminders runs, because the reminder response writes into
        // the dialog's views.
        createAlertsDialog();
        getReminders();
    }

    @Override
    public void onBackPressed() {
        // Back only closes this screen.
        finish();
    }

    /**
     * Builds the reminder dialog once and keeps its buttons and its content and progress
     * containers; while alertsDialog is set, later calls do nothing.
     */
    private void createAlertsDialog() {
        if (alertsDialog == null) {
            alertsDialog = new Dialog(EventMoreActivity.this);
            alertsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alertsDialog.setContentView(R.layout.dialog_notifications);

            ((TextView) alertsDialog.findViewById(R.id.tv_title)).setTypeface(Constants.PFSquareSansPro_Bold);

            btnOne = alertsDialog.findViewById(R.id.tv_button1);
            btnOne.setTypeface(Constants.PFSquareSansPro_Regular);

            btnTwo = alertsDialog.findViewById(R.id.tv_button2);
            btnTwo.setTypeface(Constants.PFSquareSansPro_Regular);

            btnAccept = alertsDialog.findViewById(R.id.tv_accept);
            btnAccept.setTypeface(Constants.PFSquareSansPro_Bold);

            llDialog = alertsDialog.findViewById(R.id.ll_dialog);
            flProgress = alertsDialog.findViewById(R.id.fl_progress);

            // A transparent window background, so only the dialog layout's own background is seen.
            alertsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Opens the reminder dialog in its loading state and reloads reminders; the content appears
     * when getReminders succeeds.
     */
    private void showAlertsDialog() {
        if (alertsDialog == null) {
            createAlertsDialog();
        }
        if (alertsDialog != null) {
            // Closes any dialog already showing, so the show call below starts from a closed
            // dialog.
            alertsDialog.cancel();
        }

        // Reloading here resets the flags to the server's state, which drops toggles made the last
        // time the dialog was closed without accept.
        getReminders();

        llDialog.setVisibility(View.INVISIBLE);
        flProgress.setVisibility(View.VISIBLE);

        // Accept sends the two reminders in turn: the two-hour request goes first, its success
        // starts the six-hour request, and that success closes the dialog. A failure passed to a
        // listener's onError shows the content again so the user can retry.
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llDialog.setVisibility(View.INVISIBLE);
                flProgress.setVisibility(View.VISIBLE);

                RequestListener sixHourListener = new RequestListener() {
                    @Override
                    void onSuccess() {
                        alertsDialog.cancel();
                    }

                    @Override
                    void onError() {
                        llDialog.setVisibility(View.VISIBLE);
                        flProgress.setVisibility(View.INVISIBLE);
                    }
                };

                RequestListener twoHourListener = new RequestListener() {
                    @Override
                    void onSuccess() {
                        if (!isSixHoursEnabled) {
                            removeReminder(6, sixHourListener);
                        } else {
                            setReminder(6, sixHourListener);
                        }
                    }

                    @Override
                    void onError() {
                        llDialog.setVisibility(View.VISIBLE);
                        flProgress.setVisibility(View.INVISIBLE);
                    }
                };

                // Each flag chooses add or remove; for example, with two-hour off and six-hour on,
                // this sends remove for 2 and then set for 6.
                if (!isTwoHoursEnabled) {
                    removeReminder(2, twoHourListener);
                } else {
                    setReminder(2, twoHourListener);
                }
            }
        });

        alertsDialog.show();
    }

    /**
     * Loads the event's reminders and rebuilds the dialog state from them. The toggle listeners
     * are bound only here, so the dialog buttons do nothing before the first successful load.
     */
    @SuppressLint("CheckResult")
    private void getReminders() {
        AlefQuery.getReminders(data.getId(), mToken)
                .subscribeOn(Schedulers.io())
                .map(result -> ResponseHelper.responseDataOrThrow(result, json -> json))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    customActionBarProgress.setVisibility(View.INVISIBLE);
                    ivAlert.setVisibility(View.VISIBLE);

                    mReminders = App.GSON.fromJson(response.getAsJsonArray("reminders").toString(),
                            new TypeToken<ArrayList<Reminder>>() {
                            }.getType());

                    // Full opacity when at least one reminder exists, 0.2 when the list is empty.
                    if (mReminders.size() > 0) {
                        ivAlert.setAlpha(1.0F);
                    } else {
                        ivAlert.setAlpha(0.2F);
                    }

                    // Flags are cleared first, so a reminder that is gone on the server no longer
                    // shows as enabled.
                    isTwoHoursEnabled = false;
                    isSixHoursEnabled = false;
                    for (Reminder reminder : mReminders) {
                        // remindBefore is compared in seconds: 6 * 3600 = 21600 for six hours and
                        // 2 * 3600 = 7200 for two; reminders with any other offset leave both
                        // flags unchanged.
                        if (reminder.getRemindBefore() == (6 * 3600)) {
                            isSixHoursEnabled = true;
                        }
                        if (reminder.getRemindBefore() == (2 * 3600)) {
                            isTwoHoursEnabled = true;
                        }
                    }

                    setDialogButtons();

                    llDialog.setVisibility(View.VISIBLE);
                    flProgress.setVisibility(View.INVISIBLE);

                    // The toggles only change the local flag and the button look; nothing is sent
                    // until accept.
                    btnOne.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            isTwoHoursEnabled = !isTwoHoursEnabled;
                            setDialogButtons();
                        }
                    });

                    btnTwo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            isSixHoursEnabled = !isSixHoursEnabled;
                            setDialogButtons();
                        }
                    });
                }, e -> {
                    // The icon comes back, so a tap can load the reminders again. Server-reported
                    // failures go to onResponseException, and everything else shows a toast.
                    customActionBarProgress.setVisibility(View.INVISIBLE);
                    ivAlert.setVisibility(View.VISIBLE);
                    if (e instanceof ResponseException) {
                        onResponseException((ResponseException) e);
                    } else {
                        onError(e);
                    }
                });
    }

    private void onError(Throwable e) {
        // Shows a generic error toast for failures that are not server-reported.
        Toast.makeText(this, getString(R.string.toast_event_more_error), Toast.LENGTH_SHORT).show();
    }

    /**
     * Changing content and color of the button depending on whether the reminder is enabled. This means, if this
     * reminder was added before, the button will let to change status, to no push.
     */
    final void setDialogButtons() {
        // A reminder that is off gets the add text on a transparent background; one that is on
        // gets the remove text on the window background color.
        if (!isTwoHoursEnabled) {
            btnOne.setText(getString(R.string.add_reminder_two_hours));
            btnOne.setBackgroundColor(getResources().getColor(R.color.transparent));
            btnOne.setTextColor(getResources().getColor(R.color.button_color));
        } else {
            btnOne.setText(getString(R.string.remove_reminder_two_hours));
            btnOne.setTextColor(getResources().getColor(R.color.text_color));
            btnOne.setBackgroundColor(getResources().getColor(R.color.window_background));
        }
        if (!isSixHoursEnabled) {
            btnTwo.setText(getString(R.string.add_reminder_six_hours));
            btnTwo.setBackgroundColor(getResources().getColor(R.color.transparent));
            btnTwo.setTextColor(getResources().getColor(R.color.button_color));
        } else {
            btnTwo.setText(getString(R.string.remove_reminder_six_hours));
            btnTwo.setTextColor(getResources().getColor(R.color.text_color));
            btnTwo.setBackgroundColor(getResources().getColor(R.color.window_background));
        }
    }

    /**
     * Asks the server to add a reminder the given number of hours before the event. On success the
     * reminders are reloaded and the listener goes on with the accept chain; server-reported
     * errors go to onResponseException, and other errors show a toast and call the listener's
     * onError.
     */
    @SuppressLint("CheckResult")
    private void setReminder(int hours, RequestListener listener) {
        AlefQuery.setReminder(hours, data.getId(), mToken)
                .subscribeOn(Schedulers.io())
                .map(result -> ResponseHelper.responseDataOrThrow(result, json -> json))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    getReminders();
                    listener.onSuccess();
                }, e -> {
                    if (e instanceof ResponseException) {
                        onResponseException((ResponseException) e);
                    } else {
                        onError(e);
                        listener.onError();
                    }
                });
    }

    /**
     * Same flow as setReminder, but removes the reminder for the given number of hours.
     */
    @SuppressLint("CheckResult")
    private void removeReminder(int hours, RequestListener listener) {
        AlefQuery.removeReminder(hours, data.getId(), mToken)
                .subscribeOn(Schedulers.io())
                .map(result -> ResponseHelper.responseDataOrThrow(result, json -> json))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    getReminders();
                    listener.onSuccess();
                }, e -> {
                    if (e instanceof ResponseException) {
                        onResponseException((ResponseException) e);
                    } else {
                        onError(e);
                        listener.onError();
                    }
                });
    }

    /**
     * Callbacks for one step of the accept chain, run on the main thread after a set or remove
     * request finishes.
     */
    private abstract class RequestListener {

        abstract void onSuccess();

        abstract void onError();
    }
}
