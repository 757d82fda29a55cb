/*
 * Shows a registration questionnaire for one event, fills it from the user's saved answers on the
 * server, and posts the answers as JSON once every field passes validation. onCreate builds the
 * action bar and wires every view in initViews, then reads the event id from the intent and starts
 * loadQuestionaryData, whose result fillData copies into the views. Every text watcher,
 * radio-group listener and checkbox listener reruns checkFieldsIsFilled, a loose presence test
 * that only switches the send button on or off. Pressing the enabled button runs the stricter
 * checkInputFields, and only when that passes does createModelFromFields build the
 * QuestionaryModel that sendQuestionaryData submits. The int field sex and the states of the views
 * are the shared state these steps read and write.
 */
package com.obrovan.ajt.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.obrovan.ajt.R;
import com.obrovan.ajt.constants.Constants;
import com.obrovan.ajt.custom_view.FailableEditText;
import com.obrovan.ajt.custom_view.FailableLinearLayout;
import com.obrovan.ajt.custom_view.FailableRadioGroup;
import com.obrovan.ajt.dialogs.SelectionSexDialog;
import com.obrovan.ajt.helpers.AlefQuery;
import com.obrovan.ajt.helpers.App;
import com.obrovan.ajt.helpers.ResponseException;
import com.obrovan.ajt.helpers.ResponseHelper;
import com.obrovan.ajt.helpers.SharedPreferencesUtil;
import com.obrovan.ajt.helpers.Utils;
import com.obrovan.ajt.model.CommunityVisitTime;
import com.obrovan.ajt.model.Food;
import com.obrovan.ajt.model.Gender;
import com.obrovan.ajt.model.ParentContact;
import com.obrovan.ajt.model.ProgramsAJT;
import com.obrovan.ajt.model.QuestionaryModel;
import com.obrovan.ajt.model.SeminarsAJT;
import com.obrovan.ajt.model.SourceAboutProject;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * The activity is itself the TextWatcher for most text fields, so one afterTextChanged refreshes
 * the button for all of them. The two phone fields use their own watchers instead, because they
 * also have to keep a leading '+'.
 */
public class QuestionaryActivity extends BaseActivity implements TextWatcher {

    /**
     * Matches any number of leading plus signs followed by 5 to 12 digits. matches() checks the
     * whole string, so "+380501234" passes, "+38 050 12" fails on the spaces, and "+1234" fails
     * because it has only four digits.
     */
    public static final Pattern PHONE = Pattern.compile("\\+*\\d{5,12}");
    /**
     * Allows only Unicode letters, spaces and hyphens, and needs at least one character.
     * checkInputFields uses it for the country, the city, both personal names and the parent's
     * name. For example, "Saint-Denis" passes, while "St. Denis" fails on the dot and "O'Hara"
     * fails on the apostrophe.
     */
    private static final Pattern namePattern = Pattern.compile("[\\p{L} \\-]+");
    /**
     * createIntent stores the event id under this key and onCreate reads it back with the same
     * key.
     */
    private static final String EXTRA_EVENT_ID = "eventId";
    /**
     * Lower length bound that checkInputFields applies to name-like fields. At 1 it only rejects
     * empty text, which namePattern would reject anyway.
     */
    public static final int NAME_MIN_LENGTH = 1;

    ActionBar actionBar;
    FailableEditText personalInfoCountry;
    FailableEditText personalInfoCity;
    FailableEditText personalInfoName;
    FailableEditText personalInfoFamilyName;
    FailableEditText personalInfoSex;
    FailableEditText personalInfoBirthday;
    FailableEditText personalInfoPhone;
    FailableEditText personalInfoEmail;
    FailableEditText personalInfoSocialLink;
    FailableEditText additionalAboutOther;
    FailableEditText additionalVisitCommunity;
    FailableEditText additionalProjectDescription;
    FailableEditText parentsInfoName;
    FailableEditText parentsInfoPhone;
    FailableEditText parentsInfoEmail;

    RadioButton radioAboutSocials;
    RadioButton radioAboutFriends;
    RadioButton radioAboutManager;
    RadioButton radioAboutOther;
    /**
     * checkInputFields calls onFail on this group when nothing is selected, and its change
     * listener calls onReset as soon as the user picks an option. The other two failable groups
     * follow the same scheme.
     */
    FailableRadioGroup radioGroupAboutAJT;

    RadioButton radioVisitOneYear;
    RadioButton radioVisitTwoYears;
    RadioButton radioVisitThreeYears;
    RadioButton radioVisitFourMoreYears;
    RadioButton radioVisitOtherYears;
    FailableRadioGroup radioGroupVisitCommunity;

    RadioButton radioHaveProject;
    RadioButton radioNoProject;
    FailableRadioGroup radioGroupProjectAJT;

    /**
     * Holds the seminar checkboxes, so a missing answer is flagged on the block as a whole. Any
     * change to one of its boxes calls onReset.
     */
    FailableLinearLayout layoutAJTSeminars;
    CheckBox checkBoxRegional;
    CheckBox checkBoxTeam;
    CheckBox checkBoxSportsDay;
    CheckBox checkBoxBBYO;
    CheckBox checkBoxSongLeaders;
    CheckBox checkBoxDance;
    CheckBox checkBoxTorah;
    CheckBox checkBoxEco;
    CheckBox checkBoxConference;
    CheckBox checkBoxTravel;
    /**
     * Stands for choosing none of the seminars. The seminar listener keeps it exclusive with the
     * ten seminar boxes.
     */
    CheckBox checkBoxNoSeminars;

    /**
     * Holds the summer-program checkboxes and is flagged and reset the same way as the seminar
     * block.
     */
    FailableLinearLayout layoutSummerPrograms;
    CheckBox checkBoxSZARVAS;
    CheckBox checkBoxILTC;
    CheckBox checkBoxILSI;
    CheckBox checkBoxCLTC;
    CheckBox checkBoxKHALLA;
    CheckBox checkBoxBulgariaAmbassador;
    /**
     * Stands for choosing none of the programs and is kept exclusive with the six program boxes.
     */
    CheckBox checkBoxNoPrograms;

    RadioButton radioFoodWithoutPrefs;
    RadioButton radioFoodKosher;
    RadioButton radioFoodVegeterian;
    RadioButton radioFoodVegan;
    RadioButton radioFoodGlutenFree;
    RadioButton radioFoodLactoFree;
    /**
     * This group is never validated; createModelFromFields falls back to the no-preference value
     * when nothing in it is selected.
     */
    RadioGroup radioGroupFood;

    Button sendButton;

    /**
     * Set from the intent extra in onCreate. It stays null when the extra is missing and is passed
     * on unchanged to the registration request.
     */
    String eventId;
    /**
     * 0 means female, 1 means male, and -1 means nothing has been chosen yet. checkFieldsIsFilled
     * and checkInputFields both treat any negative value as missing.
     */
    int sex = -1;

    public int getSex() {
        return sex;
    }

    /**
     * Stores the choice and mirrors it into the read-only sex field: 0 and 1 show the localized
     * label, and any other value clears the text. The null check lets the method run before
     * initViews has found the view; only the field is stored in that case. personalInfoSex has no
     * text watcher, so the send button is refreshed here explicitly.
     */
    public void setSex(int sex) {
        this.sex = sex;
        if (personalInfoSex == null) {
            return;
        }
        switch (sex) {
            case 0: {
                personalInfoSex.setText(getString(R.string.sex_female));
                break;
            }
            case 1: {
                personalInfoSex.setText(getString(R.string.sex_male));
                break;
            }
            default: {
                personalInfoSex.setText("");
                break;
            }
        }
        setSendButtonEnabled(checkFieldsIsFilled());
    }

    /**
     * Builds the intent from the application context, so the caller needs no Context of its own.
     * The event id travels as the extra that onCreate reads back.
     */
    public static Intent createIntent(String eventId) {
        return new Intent(App.getInstance(), QuestionaryActivity.class).putExtra(EXTRA_EVENT_ID, eventId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActionBar();
        // initViews must run before loadQuestionaryData, because the server response is written
        // straight into the views that initViews looks up.
        initViews();
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey(EXTRA_EVENT_ID)) {
            eventId = extras.getString(EXTRA_EVENT_ID);
        }
        // Started last, so every view and listener already exists when the response arrives on the
        // main thread.
        loadQuestionaryData();
    }

    /**
     * Finds and styles every view and attaches the listeners that keep the send button in step
     * with the form. The checkbox listeners refer to fields that are assigned further down; this
     * works because a lambda reads fields when it runs, not when it is created. sendButton is
     * assigned near the end, so nothing before that point may fire a listener that calls
     * setSendButtonEnabled.
     */
    private void initViews() {
        ((TextView) findViewById(R.id.personalInfoTitle)).setTypeface(Constants.PFSquareSansPro_Bold);
        ((TextView) findViewById(R.id.parentsInfoTitle)).setTypeface(Constants.PFSquareSansPro_Bold);
        ((TextView) findViewById(R.id.additionalInfoTitle)).setTypeface(Constants.PFSquareSansPro_Bold);

        personalInfoCountry = findViewById(R.id.personalInfoCountry);
        personalInfoCountry.setTypeface(Constants.PFSquareSansPro_Regular);
        personalInfoCountry.addTextChangedListener(this);

        personalInfoCity = findViewById(R.id.personalInfoCity);
        personalInfoCity.setTypeface(Constants.PFSquareSansPro_Regular);
        personalInfoCity.addTextChangedListener(this);

        personalInfoName = findViewById(R.id.personalInfoName);
        personalInfoName.setTypeface(Constants.PFSquareSansPro_Regular);
        personalInfoName.addTextChangedListener(this);

        personalInfoFamilyName = findViewById(R.id.personalInfoFamilyName);
        personalInfoFamilyName.setTypeface(Constants.PFSquareSansPro_Regular);
        personalInfoFamilyName.addTextChangedListener(this);

        personalInfoSex = findViewById(R.id.personalInfoSex);
        personalInfoSex.setTypeface(Constants.PFSquareSansPro_Regular);
        // Not focusable, so tapping it opens no keyboard; the click opens the selection dialog
        // instead.
        personalInfoSex.setFocusable(false);
        personalInfoSex.setClickable(true);
        personalInfoSex.setOnClickListener(v -> chooseSex());

        personalInfoBirthday = findViewById(R.id.personalInfoBirthday);
        personalInfoBirthday.setTypeface(Constants.PFSquareSansPro_Regular);
        // Same read-only setup as the sex field. The only ways to fill it are the date picker and
        // fillData.
        personalInfoBirthday.setFocusable(false);
        personalInfoBirthday.setClickable(true);
        personalInfoBirthday.setOnClickListener(v -> chooseDate());

        personalInfoPhone = findViewById(R.id.personalInfoPhone);
        personalInfoPhone.setTypeface(Constants.PFSquareSansPro_Regular);
        // The '+' prefix is written before the watcher below is attached, so no callback runs
        // while sendButton is still unassigned.
        personalInfoPhone.setText("+");
        personalInfoPhone.setSelection(1);
        personalInfoPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Puts back a removed '+' by writing the text again. That setText fires this
                // watcher once more, but the text now starts with '+', so the nesting stops after
                // one round. Deleting everything leaves "+" with the cursor at the end.
                if (!s.toString().startsWith("+")) {
                    String newText = "+" + s;
                    personalInfoPhone.setText(newText);
                    personalInfoPhone.setSelection(newText.length());
                }
                // Runs on every edit, including the nested call above, so the button reflects the
                // final text.
                setSendButtonEnabled(checkFieldsIsFilled());
            }
        });

        personalInfoEmail = findViewById(R.id.personalInfoEmail);
        personalInfoEmail.setTypeface(Constants.PFSquareSansPro_Regular);
        personalInfoEmail.addTextChangedListener(this);

        personalInfoSocialLink = findViewById(R.id.personalInfoSocialLink);
        personalInfoSocialLink.setTypeface(Constants.PFSquareSansPro_Regular);
        personalInfoSocialLink.addTextChangedListener(this);

        additionalAboutOther = findViewById(R.id.aboutAJTOther);
        additionalAboutOther.setTypeface(Constants.PFSquareSansPro_Regular);
        additionalAboutOther.addTextChangedListener(this);

        additionalVisitCommunity = findViewById(R.id.visitCommunityOther);
        additionalVisitCommunity.setTypeface(Constants.PFSquareSansPro_Regular);
        additionalVisitCommunity.addTextChangedListener(this);

        additionalProjectDescription = findViewById(R.id.aboutProject);
        additionalProjectDescription.setTypeface(Constants.PFSquareSansPro_Regular);
        additionalProjectDescription.addTextChangedListener(this);

        parentsInfoName = findViewById(R.id.parentsInfoName);
        parentsInfoName.setTypeface(Constants.PFSquareSansPro_Regular);
        parentsInfoName.addTextChangedListener(this);

        parentsInfoPhone = findViewById(R.id.parentsInfoPhone);
        parentsInfoPhone.setTypeface(Constants.PFSquareSansPro_Regular);
        // Same prefix scheme as the personal phone. It needs its own watcher because the setText
        // has to target this field.
        parentsInfoPhone.setText("+");
        parentsInfoPhone.setSelection(1);
        parentsInfoPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!s.toString().startsWith("+")) {
                    String newText = "+" + s;
                    parentsInfoPhone.setText(newText);
                    parentsInfoPhone.setSelection(newText.length());
                }
                setSendButtonEnabled(checkFieldsIsFilled());
            }
        });

        parentsInfoEmail = findViewById(R.id.parentsInfoEmail);
        parentsInfoEmail.setTypeface(Constants.PFSquareSansPro_Regular);
        parentsInfoEmail.addTextChangedListener(this);

        radioAboutSocials = findViewById(R.id.radio_1_socials);
        radioAboutSocials.setTypeface(Constants.PFSquareSansPro_Regular);

        radioAboutFriends = findViewById(R.id.radio_2_friends);
        radioAboutFriends.setTypeface(Constants.PFSquareSansPro_Regular);

        radioAboutManager = findViewById(R.id.radio_3_manager);
        radioAboutManager.setTypeface(Constants.PFSquareSansPro_Regular);

        radioAboutOther = findViewById(R.id.radio_4_other);
        radioAboutOther.setTypeface(Constants.PFSquareSansPro_Regular);

        radioGroupAboutAJT = findViewById(R.id.radioGroupAboutAJT);
        // onReset clears any failure mark left by checkInputFields as soon as the user picks an
        // option. Choosing the 'other' option shows the free-text field and focuses it, and any
        // other option hides it. createModelFromFields reads that text only when 'other' is
        // selected, so text left in the hidden field is not sent.
        radioGroupAboutAJT.setOnCheckedChangeListener(((group, checkedId) -> {
            radioGroupAboutAJT.onReset();
            if (checkedId == R.id.radio_4_other) {
                additionalAboutOther.setVisibility(View.VISIBLE);
                additionalAboutOther.requestFocus();
            } else {
                additionalAboutOther.setVisibility(View.GONE);
            }
            setSendButtonEnabled(checkFieldsIsFilled());
        }));

        radioVisitOneYear = findViewById(R.id.radio_1_year);
        radioVisitOneYear.setTypeface(Constants.PFSquareSansPro_Regular);

        radioVisitTwoYears = findViewById(R.id.radio_2_years);
        radioVisitTwoYears.setTypeface(Constants.PFSquareSansPro_Regular);

        radioVisitThreeYears = findViewById(R.id.radio_3_years);
        radioVisitThreeYears.setTypeface(Constants.PFSquareSansPro_Regular);

        radioVisitFourMoreYears = findViewById(R.id.radio_4_years_more);
        radioVisitFourMoreYears.setTypeface(Constants.PFSquareSansPro_Regular);

        radioVisitOtherYears = findViewById(R.id.radio_other_years);
        radioVisitOtherYears.setTypeface(Constants.PFSquareSansPro_Regular);

        radioGroupVisitCommunity = findViewById(R.id.radioGroupVisitCommunity);
        // Same scheme as the group above, here for the 'other' duration option and its free-text
        // field.
        radioGroupVisitCommunity.setOnCheckedChangeListener(((group, checkedId) -> {
            radioGroupVisitCommunity.onReset();
            if (checkedId == R.id.radio_other_years) {
                additionalVisitCommunity.setVisibility(View.VISIBLE);
                additionalVisitCommunity.requestFocus();
            } else {
                additionalVisitCommunity.setVisibility(View.GONE);
            }
            setSendButtonEnabled(checkFieldsIsFilled());
        }));

        radioHaveProject = findViewById(R.id.radio_have_project_yes);
        radioHaveProject.setTypeface(Constants.PFSquareSansPro_Regular);

        radioNoProject = findViewById(R.id.radio_have_project_no);
        radioNoProject.setTypeface(Constants.PFSquareSansPro_Regular);

        radioGroupProjectAJT = findViewById(R.id.radioGroupProjectAJT);
        // Same scheme again: 'yes' reveals and focuses the project description field, and 'no'
        // hides it.
        radioGroupProjectAJT.setOnCheckedChangeListener(((group, checkedId) -> {
            radioGroupProjectAJT.onReset();
            if (checkedId == R.id.radio_have_project_yes) {
                additionalProjectDescription.setVisibility(View.VISIBLE);
                additionalProjectDescription.requestFocus();
            } else {
                additionalProjectDescription.setVisibility(View.GONE);
            }
            setSendButtonEnabled(checkFieldsIsFilled());
        }));

        radioFoodWithoutPrefs = findViewById(R.id.radio_without_preference);
        radioFoodWithoutPrefs.setTypeface(Constants.PFSquareSansPro_Regular);

        radioFoodKosher = findViewById(R.id.radio_kosher);
        radioFoodKosher.setTypeface(Constants.PFSquareSansPro_Regular);

        radioFoodVegeterian = findViewById(R.id.radio_vegetarian);
        radioFoodVegeterian.setTypeface(Constants.PFSquareSansPro_Regular);

        radioFoodVegan = findViewById(R.id.radio_vegan);
        radioFoodVegan.setTypeface(Constants.PFSquareSansPro_Regular);

        radioFoodGlutenFree = findViewById(R.id.radio_gluten_free);
        radioFoodGlutenFree.setTypeface(Constants.PFSquareSansPro_Regular);

        radioFoodLactoFree = findViewById(R.id.radio_lactofree);
        radioFoodLactoFree.setTypeface(Constants.PFSquareSansPro_Regular);

        radioGroupFood = findViewById(R.id.radioGroupFood);

        ((TextView) findViewById(R.id.additionalAbout)).setTypeface(Constants.PFSquareSansPro_Regular);
        ((TextView) findViewById(R.id.additionalVisitCommunity)).setTypeface(Constants.PFSquareSansPro_Regular);
        ((TextView) findViewById(R.id.additionalValidProject)).setTypeface(Constants.PFSquareSansPro_Regular);
        ((TextView) findViewById(R.id.additionalAJTSeminars)).setTypeface(Constants.PFSquareSansPro_Regular);
        ((TextView) findViewById(R.id.additionalSummerPrograms)).setTypeface(Constants.PFSquareSansPro_Regular);
        ((TextView) findViewById(R.id.additionalFood)).setTypeface(Constants.PFSquareSansPro_Regular);

        layoutAJTSeminars = findViewById(R.id.layoutAJTSeminars);
        // Keeps the 'no seminars' box exclusive with the ten seminar boxes. Checking 'none'
        // unchecks every seminar, and each of those setChecked(false) calls re-enters this
        // listener with isChecked false, which only resets the failure mark. Checking any seminar
        // unchecks 'none' in the same way. For example, with Regional and Dance checked, checking
        // 'none' leaves only 'none' checked. The send button is refreshed only when a box becomes
        // checked.
        CompoundButton.OnCheckedChangeListener onSeminarsCheckedListener = ((buttonView, isChecked) -> {
            layoutAJTSeminars.onReset();
            if (isChecked) {
                if (buttonView.getId() == R.id.checkBoxNoSeminars) {
                    checkBoxRegional.setChecked(false);
                    checkBoxTeam.setChecked(false);
                    checkBoxSportsDay.setChecked(false);
                    checkBoxBBYO.setChecked(false);
                    checkBoxSongLeaders.setChecked(false);
                    checkBoxDance.setChecked(false);
                    checkBoxTorah.setChecked(false);
                    checkBoxEco.setChecked(false);
                    checkBoxConference.setChecked(false);
                    checkBoxTravel.setChecked(false);
                } else {
                    checkBoxNoSeminars.setChecked(false);
                }
                setSendButtonEnabled(checkFieldsIsFilled());
            }
        });

        checkBoxRegional = findViewById(R.id.checkBoxRegional);
        checkBoxRegional.setOnCheckedChangeListener(onSeminarsCheckedListener);
        checkBoxRegional.setTypeface(Constants.PFSquareSansPro_Regular);

        checkBoxTeam = findViewById(R.id.checkBoxTeam);
        checkBoxTeam.setOnCheckedChangeListener(onSeminarsCheckedListener);
        checkBoxTeam.setTypeface(Constants.PFSquareSansPro_Regular);

        checkBoxSportsDay = findViewById(R.id.checkBoxSportsDay);
        checkBoxSportsDay.setOnCheckedChangeListener(onSeminarsCheckedListener);
        checkBoxSportsDay.setTypeface(Constants.PFSquareSansPro_Regular);

        checkBoxBBYO = findViewById(R.id.checkBoxBBYO);
        checkBoxBBYO.setOnCheckedChangeListener(onSeminarsCheckedListener);
        checkBoxBBYO.setTypeface(Constants.PFSquareSansPro_Regular);

        checkBoxSongLeaders = findViewById(R.id.checkBoxSongLeaders);
        checkBoxSongLeaders.setOnCheckedChangeListener(onSeminarsCheckedListener);
        checkBoxSongLeaders.setTypeface(Constants.PFSquareSansPro_Regular);

        checkBoxDance = findViewById(R.id.checkBoxDance);
        checkBoxDance.setOnCheckedChangeListener(onSeminarsCheckedListener);
        checkBoxDance.setTypeface(Constants.PFSquareSansPro_Regular);

        checkBoxTorah = findViewById(R.id.checkBoxTorah);
        checkBoxTorah.setOnCheckedChangeListener(onSeminarsCheckedListener);
        checkBoxTorah.setTypeface(Constants.PFSquareSansPro_Regular);

        checkBoxEco = findViewById(R.id.checkBoxEco);
        checkBoxEco.setOnCheckedChangeListener(onSeminarsCheckedListener);
        checkBoxEco.setTypeface(Constants.PFSquareSansPro_Regular);

        checkBoxConference = findViewById(R.id.checkBoxConference);
        checkBoxConference.setOnCheckedChangeListener(onSeminarsCheckedListener);
        checkBoxConference.setTypeface(Constants.PFSquareSansPro_Regular);

        checkBoxTravel = findViewById(R.id.checkBoxTravel);
        checkBoxTravel.setOnCheckedChangeListener(onSeminarsCheckedListener);
        checkBoxTravel.setTypeface(Constants.PFSquareSansPro_Regular);

        checkBoxNoSeminars = findViewById(R.id.checkBoxNoSeminars);
        checkBoxNoSeminars.setOnCheckedChangeListener(onSeminarsCheckedListener);
        checkBoxNoSeminars.setTypeface(Constants.PFSquareSansPro_Regular);

        layoutSummerPrograms = findViewById(R.id.layoutSummerPrograms);
        // Same exclusivity scheme for the six program boxes and the 'no programs' box.
        CompoundButton.OnCheckedChangeListener onProgramsCheckedListener = ((buttonView, isChecked) -> {
            layoutSummerPrograms.onReset();
            if (isChecked) {
                if (buttonView.getId() == R.id.checkBoxNoPrograms) {
                    checkBoxSZARVAS.setChecked(false);
                    checkBoxILTC.setChecked(false);
                    checkBoxILSI.setChecked(false);
                    checkBoxCLTC.setChecked(false);
                    checkBoxKHALLA.setChecked(false);
                    checkBoxBulgariaAmbassador.setChecked(false);
                } else {
                    checkBoxNoPrograms.setChecked(false);
                }
                setSendButtonEnabled(checkFieldsIsFilled());
            }
        });

        checkBoxSZARVAS = findViewById(R.id.checkBoxSZARVAS);
        checkBoxSZARVAS.setOnCheckedChangeListener(onProgramsCheckedListener);
        checkBoxSZARVAS.setTypeface(Constants.PFSquareSansPro_Regular);

        checkBoxILTC = findViewById(R.id.checkBoxILTC);
        checkBoxILTC.setOnCheckedChangeListener(onProgramsCheckedListener);
        checkBoxILTC.setTypeface(Constants.PFSquareSansPro_Regular);

        checkBoxILSI = findViewById(R.id.checkBoxILSI);
        checkBoxILSI.setOnCheckedChangeListener(onProgramsCheckedListener);
        checkBoxILSI.setTypeface(Constants.PFSquareSansPro_Regular);

        checkBoxCLTC = findViewById(R.id.checkBoxCLTC);
        checkBoxCLTC.setOnCheckedChangeListener(onProgramsCheckedListener);
        checkBoxCLTC.setTypeface(Constants.PFSquareSansPro_Regular);

        checkBoxKHALLA = findViewById(R.id.checkBoxKHALLA);
        checkBoxKHALLA.setOnCheckedChangeListener(onProgramsCheckedListener);
        checkBoxKHALLA.setTypeface(Constants.PFSquareSansPro_Regular);

        checkBoxBulgariaAmbassador = findViewById(R.id.checkBoxBulgariaAmbassador);
        checkBoxBulgariaAmbassador.setOnCheckedChangeListener(onProgramsCheckedListener);
        checkBoxBulgariaAmbassador.setTypeface(Constants.PFSquareSansPro_Regular);

        checkBoxNoPrograms = findViewById(R.id.checkBoxNoPrograms);
        checkBoxNoPrograms.setOnCheckedChangeListener(onProgramsCheckedListener);
        checkBoxNoPrograms.setTypeface(Constants.PFSquareSansPro_Regular);

        sendButton = findViewById(R.id.questionarySend);
        // First evaluation of the button, made once every view the check reads has been assigned.
        // On an empty form the phone fields hold only "+", which is shorter than five characters,
        // so the button starts disabled.
        setSendButtonEnabled(checkFieldsIsFilled());
        sendButton.setOnClickListener(v -> {
            // An enabled button only means checkFieldsIsFilled passed. That test is looser than
            // checkInputFields, so a click can still be rejected, and then nothing is sent and the
            // failing views are marked.
            if (checkInputFields()) {
                QuestionaryModel questionaryModel = createModelFromFields();
                // The model is serialized with the shared Gson instance and sent as a JSON string.
                String questionaryJsonModel = App.GSON.toJson(questionaryModel);
                sendQuestionaryData(questionaryJsonModel);
                Utils.hideSoftKeyboard(this);
            }
        });
    }

    /**
     * The request runs on the io scheduler. okResponseOrThrow turns a response that is not a
     * success into an error, so only a successful submission reaches the success toast, and
     * finish() then closes the screen. The returned Disposable is not kept, which the CheckResult
     * suppression allows.
     */
    @SuppressLint("CheckResult")
    private void sendQuestionaryData(String data) {
        AlefQuery.registrationForSeminar(eventId, data, SharedPreferencesUtil.getToken())
                .subscribeOn(Schedulers.io())
                .map(ResponseHelper::okResponseOrThrow)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    Toast.makeText(this, getString(R.string.questionary_successful_registration), Toast.LENGTH_LONG).show();
                    finish();
                }, error -> {
                    // Only ResponseException reaches onResponseException. Other errors, such as
                    // a lost connection, show a toast and leave the form open to send again.
                    if (error instanceof ResponseException) {
                        this.onResponseException((ResponseException) error);
                    } else {
                        Toast.makeText(this, getString(R.string.login_connect_error), Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Replaces the standard action bar content with a custom layout and writes the title in upper
     * case. The custom back view routes through onBackPressed, so it also hides the keyboard.
     */
    public void initActionBar() {
        actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setCustomView(R.layout.custom_action_bar_map_details);
        actionBar.setDisplayShowCustomEnabled(true);
        ((TextView) actionBar.getCustomView().findViewById(R.id.actionBarDetailTitle)).setTypeface(Constants.PFSquareSansPro_Regular);
        ((TextView) actionBar.getCustomView().findViewById(R.id.actionBarDetailTitle)).setText(getString(R.string.title_event_register).toUpperCase());
        actionBar.getCustomView().findViewById(R.id.actionBarDetailBack).setOnClickListener(v -> onBackPressed());
    }

    @Override
    public void initAllBase() {
        // initViews calls findViewById, which depends on this layout being set first; initAllBase
        // is where this class sets it.
        setContentView(getContentView());
        loadFonts();
    }

    /**
     * Opens a date picker preset to today and writes the chosen day into the birthday field only
     * when it falls inside the accepted window. Both bounds are fixed in Unix seconds when the
     * dialog opens, not when a date is picked.
     */
    public void chooseDate() {
        long currentDate = new Date().getTime() / 1000;
        // earliest accepted birthday: about 120 years back, in seconds
        long minDate = currentDate - 3784320000l;

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog.OnDateSetListener myCallBack = (datePicker, pickedYear, pickedMonth, pickedDay) -> {
            // GregorianCalendar and the picker both use zero-based months, so pickedMonth is passed
            // through unchanged. The result is local midnight of the chosen day, so today is
            // accepted.
            long newDate = new GregorianCalendar(pickedYear, pickedMonth, pickedDay).getTime().getTime() / 1000;
            // A date after now, or on or before the lower bound, shows an error toast and leaves
            // both the field and the button unchanged. The lower test uses <=, so a day that lands
            // exactly on minDate is rejected.
            if (newDate > currentDate || newDate <= minDate) {
                Toast.makeText(this, "Выбрана некорректная дата", Toast.LENGTH_LONG).show();
                return;
            }
            // Utils turns the seconds back into the display string kept in the field.
            // createModelFromFields later sends this same string as the birthday.
            String date = Utils.getStringFromTimestamp(newDate);
            personalInfoBirthday.setText(date);
            setSendButtonEnabled(checkFieldsIsFilled());
        };

        DatePickerDialog dialog = new DatePickerDialog(this, myCallBack, year, month, day);
        dialog.show();
    }

    /**
     * The dialog receives this activity. setSex is the public method here that both stores a
     * choice and refreshes the button.
     */
    public void chooseSex() {
        DialogFragment dialogFragment = SelectionSexDialog.newInstance(this);
        dialogFragment.setCancelable(true);
        dialogFragment.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Fetches the answers saved earlier. The map step extracts the "data" member and turns a JSON
     * null into an empty object. An empty object makes the subscriber skip fillData, so a user
     * with no saved answers keeps a blank form.
     */
    @SuppressLint("CheckResult")
    private void loadQuestionaryData() {
        AlefQuery.registrationGetMyInfo(SharedPreferencesUtil.getToken())
                .subscribeOn(Schedulers.io())
                .map((responseBody) -> ResponseHelper.responseDataOrThrow(responseBody, (body) -> {
                    JsonElement data = body.get("data");
                    return data.isJsonNull() ? new JsonObject() : data.getAsJsonObject();
                }))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((data) -> {
                    if (!data.keySet().isEmpty()) {
                        // Gson maps the object onto QuestionaryModel, and the null check guards
                        // fillData, which dereferences the model right away.
                        QuestionaryModel questionaryModel = App.GSON.fromJson(data, QuestionaryModel.class);
                        if (questionaryModel != null) {
                            fillData(questionaryModel);
                            // fillData's setChecked calls can fire listeners that request focus on
                            // the free-text fields, so the keyboard is hidden afterwards.
                            Utils.hideSoftKeyboard(this);
                        }
                    }
                }, error -> {
                    // Non-ResponseException errors are dropped and the form stays as it is.
                    if (error instanceof ResponseException) {
                        this.onResponseException((ResponseException) error);
                    }
                });
    }

    /**
     * Copies the saved answers into the views and skips null or empty strings, so defaults such as
     * the lone '+' in the phone fields stay in place. Each setText or setChecked fires the same
     * listeners as user input, so the send button is recomputed along the way and the failure
     * marks on the groups are reset.
     */
    private void fillData(QuestionaryModel model) {
        if (model.getPersonalInfoCountry() != null && !model.getPersonalInfoCountry().isEmpty()) {
            personalInfoCountry.setText(model.getPersonalInfoCountry());
        }
        if (model.getPersonalInfoCity() != null && !model.getPersonalInfoCity().isEmpty()) {
            personalInfoCity.setText(model.getPersonalInfoCity());
        }
        if (model.getPersonalInfoName() != null && !model.getPersonalInfoName().isEmpty()) {
            personalInfoName.setText(model.getPersonalInfoName());
        }
        if (model.getPersonalInfoFamilyName() != null && !model.getPersonalInfoFamilyName().isEmpty()) {
            personalInfoFamilyName.setText(model.getPersonalInfoFamilyName());
        }
        // Written to the field directly rather than through setSex, and any gender other than Male
        // is shown as female and stored as 0. Later setText or setChecked calls in this method
        // that fire a watcher then see the new value when they recompute the button.
        if (model.getPersonalInfoSex() != null) {
            if (model.getPersonalInfoSex() == Gender.Male) {
                personalInfoSex.setText(getString(R.string.sex_male));
                sex = 1;
            } else {
                personalInfoSex.setText(getString(R.string.sex_female));
                sex = 0;
            }
        }
        if (model.getPersonalInfoBirthday() != null && !model.getPersonalInfoBirthday().isEmpty()) {
            personalInfoBirthday.setText(model.getPersonalInfoBirthday());
        }
        String phone = model.getPersonalInfoPhone();
        if (phone != null && !phone.isEmpty()) {
            // Strips whitespace and makes sure a '+' leads, so a saved "380 50 123" becomes
            // "+38050123". Without spaces the number can match PHONE when the user presses send.
            phone = phone.replaceAll("\\s", "");
            if (!phone.startsWith("+")) {
                phone = "+" + phone;
            }
            this.personalInfoPhone.setText(phone);
        }
        if (model.getPersonalInfoEmail() != null && !model.getPersonalInfoEmail().isEmpty()) {
            personalInfoEmail.setText(model.getPersonalInfoEmail());
        }
        if (model.getPersonalInfoSocialLink() != null && !model.getPersonalInfoSocialLink().isEmpty()) {
            personalInfoSocialLink.setText(model.getPersonalInfoSocialLink());
        }
        ParentContact parentContact = model.getParentContact();
        if (parentContact != null) {
            if (parentContact.getParentInfoName() != null && !parentContact.getParentInfoName().isEmpty()) {
                parentsInfoName.setText(parentContact.getParentInfoName());
            }
            // Reuses the phone variable and applies the same normalization to the parent's number.
            phone = parentContact.getParentInfoPhone();
            if (phone != null && !phone.isEmpty()) {
                phone = phone.replaceAll("\\s", "");
                if (!phone.startsWith("+")) {
                    phone = "+" + phone;
                }
                parentsInfoPhone.setText(phone);
            }
            if (parentContact.getParentInfoEmail() != null && !parentContact.getParentInfoEmail().isEmpty()) {
                parentsInfoEmail.setText(parentContact.getParentInfoEmail());
            }
        }
        // The ints 0 to 3 match the ordinals that createModelFromFields sends. Answers survive the
        // round trip only while SourceAboutProject lists SocialNetworks, Friends, ClubManager and
        // Other in that order. Any other value leaves the group unchecked.
        switch (model.getHowAboutProject()) {
            case 0: {
                radioAboutSocials.setChecked(true);
                break;
            }
            case 1: {
                radioAboutFriends.setChecked(true);
                break;
            }
            case 2: {
                radioAboutManager.setChecked(true);
                break;
            }
            case 3: {
                // setChecked fires the group listener, which already shows the 'other' field and
                // focuses it; this block fills in the text and drops the focus again. With no
                // saved text the field stays visible but empty.
                radioAboutOther.setChecked(true);
                if (model.getOtherAboutProject() != null && !model.getOtherAboutProject().isEmpty()) {
                    additionalAboutOther.setVisibility(View.VISIBLE);
                    additionalAboutOther.setText(model.getOtherAboutProject());
                    additionalAboutOther.clearFocus();
                }
                break;
            }
        }
        // The ints 0 to 4 match the CommunityVisitTime ordinals used in createModelFromFields:
        // OneYear, TwoYears, ThreeYears, MoreThanFourYears and Other.
        switch (model.getVisitTimeYears()) {
            case 0: {
                radioVisitOneYear.setChecked(true);
                break;
            }
            case 1: {
                radioVisitTwoYears.setChecked(true);
                break;
            }
            case 2: {
                radioVisitThreeYears.setChecked(true);
                break;
            }
            case 3: {
                radioVisitFourMoreYears.setChecked(true);
                break;
            }
            case 4: {
                radioVisitOtherYears.setChecked(true);
                if (model.getOtherVisitTimeYears() != null && !model.getOtherVisitTimeYears().isEmpty()) {
                    additionalVisitCommunity.setVisibility(View.VISIBLE);
                    additionalVisitCommunity.setText(model.getOtherVisitTimeYears());
                    additionalVisitCommunity.clearFocus();
                }
                break;
            }
        }
        // 0 selects 'no' and 1 selects 'yes', matching the haveProject flag that
        // createModelFromFields builds. The description is restored only for 1.
        switch (model.getHaveAJTProject()) {
            case 0: {
                radioNoProject.setChecked(true);
                break;
            }
            case 1: {
                radioHaveProject.setChecked(true);
                if (model.getProjectDescription() != null && !model.getProjectDescription().isEmpty()) {
                    additionalProjectDescription.setVisibility(View.VISIBLE);
                    additionalProjectDescription.setText(model.getProjectDescription());
                    additionalProjectDescription.clearFocus();
                }
                break;
            }
        }
        // A null list leaves every box as it is, while an empty list means the user chose 'none'.
        // Null entries are skipped. Each setChecked(true) on a seminar unchecks 'none' through the
        // listener.
        List<SeminarsAJT> seminarsAJTList = model.getParticipatedSeminars();
        if (seminarsAJTList != null) {
            if (seminarsAJTList.isEmpty()) {
                checkBoxNoSeminars.setChecked(true);
            } else {
                for (SeminarsAJT seminar : seminarsAJTList) {
                    if (seminar == null) {
                        continue;
                    }
                    switch (seminar) {
                        case Regional: {
                            checkBoxRegional.setChecked(true);
                            break;
                        }
                        case Team: {
                            checkBoxTeam.setChecked(true);
                            break;
                        }
                        case SportsDay: {
                            checkBoxSportsDay.setChecked(true);
                            break;
                        }
                        case BBYO: {
                            checkBoxBBYO.setChecked(true);
                            break;
                        }
                        case SongLeaders: {
                            checkBoxSongLeaders.setChecked(true);
                            break;
                        }
                        case Dance: {
                            checkBoxDance.setChecked(true);
                            break;
                        }
                        case Torah: {
                            checkBoxTorah.setChecked(true);
                            break;
                        }
                        case Eco: {
                            checkBoxEco.setChecked(true);
                            break;
                        }
                        case Conference: {
                            checkBoxConference.setChecked(true);
                            break;
                        }
                        case Travel: {
                            checkBoxTravel.setChecked(true);
                            break;
                        }
                        // Any constant without a box of its own checks 'none', and through the
                        // listener that unchecks every seminar box ticked earlier in this loop. A
                        // later seminar entry would uncheck 'none' again.
                        default: {
                            checkBoxNoSeminars.setChecked(true);
                            break;
                        }
                    }
                }
            }
        }
        // Same rules as the seminar list: null means untouched, empty means 'none', and an
        // unmatched constant checks 'none'.
        List<ProgramsAJT> programsAJTList = model.getParticipatedPrograms();
        if (programsAJTList != null) {
            if (programsAJTList.isEmpty()) {
                checkBoxNoPrograms.setChecked(true);
            } else {
                for (ProgramsAJT program : programsAJTList) {
                    if (program == null) {
                        continue;
                    }
                    switch (program) {
                        case SZARVAS: {
                            checkBoxSZARVAS.setChecked(true);
                            break;
                        }
                        case ILTC: {
                            checkBoxILTC.setChecked(true);
                            break;
                        }
                        case ILSI: {
                            checkBoxILSI.setChecked(true);
                            break;
                        }
                        case CLTC: {
                            checkBoxCLTC.setChecked(true);
                            break;
                        }
                        case KHALLA: {
                            checkBoxKHALLA.setChecked(true);
                            break;
                        }
                        case BulgariaAmbassador: {
                            checkBoxBulgariaAmbassador.setChecked(true);
                            break;
                        }
                        default: {
                            checkBoxNoPrograms.setChecked(true);
                            break;
                        }
                    }
                }
            }
        }
        // The ints 0 to 5 match the Food ordinals sent by createModelFromFields. Any other value
        // leaves the group unchecked, so the no-preference fallback applies on the next send.
        switch (model.getFoodType()) {
            case 0: {
                radioFoodWithoutPrefs.setChecked(true);
                break;
            }
            case 1: {
                radioFoodKosher.setChecked(true);
                break;
            }
            case 2: {
                radioFoodVegeterian.setChecked(true);
                break;
            }
            case 3: {
                radioFoodVegan.setChecked(true);
                break;
            }
            case 4: {
                radioFoodGlutenFree.setChecked(true);
                break;
            }
            case 5: {
                radioFoodLactoFree.setChecked(true);
                break;
            }
        }
    }

    /**
     * Reads the current views into a QuestionaryModel and relies on checkInputFields having
     * passed. The starting values of visitTime, howAboutProject and food matter only when their
     * group has no checked button. The 'other' texts and the project description stay null unless
     * their option is selected.
     */
    private QuestionaryModel createModelFromFields() {
        CommunityVisitTime visitTime = CommunityVisitTime.OneYear;
        String otherVisitTimeYears = null;

        // The phone is taken as typed, including the '+' that the watcher keeps at the front.
        ParentContact parent = new ParentContact(parentsInfoName.getText().toString(), parentsInfoPhone.getText().toString(), parentsInfoEmail.getText().toString());

        SourceAboutProject howAboutProject = SourceAboutProject.SocialNetworks;
        String otherAboutProject = null;
        switch (radioGroupAboutAJT.getCheckedRadioButtonId()) {
            case R.id.radio_1_socials:
                howAboutProject = SourceAboutProject.SocialNetworks;
                break;
            case R.id.radio_2_friends:
                howAboutProject = SourceAboutProject.Friends;
                break;
            case R.id.radio_3_manager:
                howAboutProject = SourceAboutProject.ClubManager;
                break;
            case R.id.radio_4_other:
                howAboutProject = SourceAboutProject.Other;
                otherAboutProject = additionalAboutOther.getText().toString();
                break;
        }

        switch (radioGroupVisitCommunity.getCheckedRadioButtonId()) {
            case R.id.radio_1_year:
                visitTime = CommunityVisitTime.OneYear;
                break;
            case R.id.radio_2_years:
                visitTime = CommunityVisitTime.TwoYears;
                break;
            case R.id.radio_3_years:
                visitTime = CommunityVisitTime.ThreeYears;
                break;
            case R.id.radio_4_years_more:
                visitTime = CommunityVisitTime.MoreThanFourYears;
                break;
            case R.id.radio_other_years:
                visitTime = CommunityVisitTime.Other;
                otherVisitTimeYears = additionalVisitCommunity.getText().toString();
                break;
        }
        int haveProject = 0;
        String aboutProject = null;
        // Only the 'yes' button sets 1; 'no' and an unchecked group both give 0.
        if (radioGroupProjectAJT.getCheckedRadioButtonId() == R.id.radio_have_project_yes) {
            haveProject = 1;
            aboutProject = additionalProjectDescription.getText().toString();
        }

        // Both lists come back empty when their 'none' box is checked. fillData reads an empty
        // list as 'none' on the next load.
        ArrayList<SeminarsAJT> seminarsAJTList = getSeminarsAJTS();
        ArrayList<ProgramsAJT> programsAJTList = getProgramsAJTS();

        Food food = Food.WithoutPreference;
        switch (radioGroupFood.getCheckedRadioButtonId()) {
            case R.id.radio_without_preference:
                food = Food.WithoutPreference;
                break;
            case R.id.radio_kosher:
                food = Food.Kosher;
                break;
            case R.id.radio_vegetarian:
                food = Food.Vegetarian;
                break;
            case R.id.radio_vegan:
                food = Food.Vegan;
                break;
            case R.id.radio_gluten_free:
                food = Food.GlutenFree;
                break;
            case R.id.radio_lactofree:
                food = Food.LactoFree;
                break;
        }

        // Any sex other than 0 maps to Male; once validation has passed it can only be 1. The
        // enums are sent as ordinals, which are the ints fillData switches on.
        return new QuestionaryModel(
                personalInfoCountry.getText().toString(),
                personalInfoCity.getText().toString(),
                personalInfoName.getText().toString(),
                personalInfoFamilyName.getText().toString(),
                sex == 0 ? Gender.Female : Gender.Male,
                personalInfoBirthday.getText().toString(),
                personalInfoPhone.getText().toString(),
                personalInfoEmail.getText().toString(),
                personalInfoSocialLink.getText().toString(),
                parent,
                howAboutProject.ordinal(),
                otherAboutProject,
                visitTime.ordinal(),
                otherVisitTimeYears,
                haveProject,
                aboutProject,
                seminarsAJTList,
                programsAJTList,
                food.ordinal());
    }

    /**
     * Returns the checked programs in the fixed order of the boxes. It returns an empty list as
     * soon as 'none' is checked, even if other boxes are still ticked. A new list is built on
     * every call, so the result is never null and callers may change it.
     */
    @NotNull
    private ArrayList<ProgramsAJT> getProgramsAJTS() {
        ArrayList<ProgramsAJT> list = new ArrayList<>();
        if (checkBoxNoPrograms.isChecked()) {
            return list;
        }
        if (checkBoxSZARVAS.isChecked()) {
            list.add(ProgramsAJT.SZARVAS);
        }
        if (checkBoxILTC.isChecked()) {
            list.add(ProgramsAJT.ILTC);
        }
        if (checkBoxILSI.isChecked()) {
            list.add(ProgramsAJT.ILSI);
        }
        if (checkBoxCLTC.isChecked()) {
            list.add(ProgramsAJT.CLTC);
        }
        if (checkBoxKHALLA.isChecked()) {
            list.add(ProgramsAJT.KHALLA);
        }
        if (checkBoxBulgariaAmbassador.isChecked()) {
            list.add(ProgramsAJT.BulgariaAmbassador);
        }
        return list;
    }

    /**
     * Same contract for the ten seminar boxes. An empty result with 'none' unchecked is how both
     * validation methods detect an unanswered block.
     */
    @NotNull
    private ArrayList<SeminarsAJT> getSeminarsAJTS() {
        ArrayList<SeminarsAJT> list = new ArrayList<>();
        if (checkBoxNoSeminars.isChecked()) {
            return list;
        }
        if (checkBoxRegional.isChecked()) {
            list.add(SeminarsAJT.Regional);
        }
        if (checkBoxTeam.isChecked()) {
            list.add(SeminarsAJT.Team);
        }
        if (checkBoxSportsDay.isChecked()) {
            list.add(SeminarsAJT.SportsDay);
        }
        if (checkBoxBBYO.isChecked()) {
            list.add(SeminarsAJT.BBYO);
        }
        if (checkBoxSongLeaders.isChecked()) {
            list.add(SeminarsAJT.SongLeaders);
        }
        if (checkBoxDance.isChecked()) {
            list.add(SeminarsAJT.Dance);
        }
        if (checkBoxTorah.isChecked()) {
            list.add(SeminarsAJT.Torah);
        }
        if (checkBoxEco.isChecked()) {
            list.add(SeminarsAJT.Eco);
        }
        if (checkBoxConference.isChecked()) {
            list.add(SeminarsAJT.Conference);
        }
        if (checkBoxTravel.isChecked()) {
            list.add(SeminarsAJT.Travel);
        }
        return list;
    }

    /**
     * Quick presence test run on every change; it only decides whether the send button is enabled.
     * It checks for empty text only, and the phones must have at least five characters counting
     * the '+'. So "+1234" passes here yet fails PHONE in checkInputFields. The 'other' texts, the
     * project description and the food group are not looked at.
     */
    private boolean checkFieldsIsFilled() {
        if (personalInfoCountry.getText().toString().isEmpty()) {
            return false;
        }
        if (personalInfoCity.getText().toString().isEmpty()) {
            return false;
        }
        if (personalInfoName.getText().toString().isEmpty()) {
            return false;
        }
        if (personalInfoFamilyName.getText().toString().isEmpty()) {
            return false;
        }
        if (sex < 0) {
            return false;
        }
        if (personalInfoBirthday.getText().toString().isEmpty()) {
            return false;
        }
        if (personalInfoPhone.getText().toString().length() < 5) {
            return false;
        }
        if (personalInfoEmail.getText().toString().isEmpty()) {
            return false;
        }
        if (personalInfoSocialLink.getText().toString().isEmpty()) {
            return false;
        }
        if (parentsInfoName.getText().toString().isEmpty()) {
            return false;
        }
        if (parentsInfoPhone.getText().toString().length() < 5) {
            return false;
        }
        if (parentsInfoEmail.getText().toString().isEmpty()) {
            return false;
        }
        if (radioGroupAboutAJT.getCheckedRadioButtonId() == -1) {
            return false;
        }
        if (radioGroupVisitCommunity.getCheckedRadioButtonId() == -1) {
            return false;
        }
        if (radioGroupProjectAJT.getCheckedRadioButtonId() == -1) {
            return false;
        }
        // An empty list with 'none' unchecked means the block is unanswered, while an empty list
        // with 'none' checked counts as answered.
        if (getSeminarsAJTS().isEmpty() && !checkBoxNoSeminars.isChecked()) {
            return false;
        }
        return !getProgramsAJTS().isEmpty() || checkBoxNoPrograms.isChecked();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Shared callback for every text field registered with this activity; each edit refreshes the
     * button.
     */
    @Override
    public void afterTextChanged(Editable s) {
        setSendButtonEnabled(checkFieldsIsFilled());
    }

    /**
     * The enabled flag and the background drawable are switched together. It dereferences
     * sendButton, so it must not run before initViews has assigned it.
     */
    private void setSendButtonEnabled(boolean isEnabled) {
        sendButton.setEnabled(isEnabled);
        sendButton.setBackground(isEnabled ? ContextCompat.getDrawable(this, R.drawable.button_style) : ContextCompat.getDrawable(this, R.drawable.button_disabled));
    }

    /**
     * Full validation run when send is pressed. Every rule is checked rather than stopping at the
     * first failure, so all bad fields are marked with onFail at once. scrollToView is overwritten
     * on each failure, so the screen scrolls to the last failing item in this order. For example,
     * if the city and the parent phone both fail, both are marked and the view scrolls to the
     * parent phone.
     */
    private boolean checkInputFields() {
        View scrollToView = null;
        StringBuilder sb = new StringBuilder();
        sb.append("Failed: ");
        boolean result = true;
        String country = personalInfoCountry.getText().toString();
        // The length check and namePattern work together: an empty country fails the first test,
        // "Rio-de Janeiro" passes, and "Paris2" fails on the digit.
        if (country.length() < NAME_MIN_LENGTH || !namePattern.matcher(country).matches()) {
            personalInfoCountry.onFail();
            result = false;
            scrollToView = personalInfoCountry;
            sb.append("\npersonalInfoCountry");
        }

        String city = personalInfoCity.getText().toString();
        if (city.length() < NAME_MIN_LENGTH || !namePattern.matcher(city).matches()) {
            personalInfoCity.onFail();
            result = false;
            scrollToView = personalInfoCity;
            sb.append("\npersonalInfoCity");
        }

        String name = personalInfoName.getText().toString();
        if (name.length() < NAME_MIN_LENGTH || !namePattern.matcher(name).matches()) {
            personalInfoName.onFail();
            result = false;
            scrollToView = personalInfoName;
            sb.append("\npersonalInfoName");
        }

        String familyName = personalInfoFamilyName.getText().toString();
        if (familyName.length() < NAME_MIN_LENGTH || !namePattern.matcher(familyName).matches()) {
            personalInfoFamilyName.onFail();
            result = false;
            scrollToView = personalInfoFamilyName;
            sb.append("\npersonalInfoFamilyName");
        }

        if (sex < 0) {
            personalInfoSex.onFail();
            result = false;
            scrollToView = personalInfoSex;
            sb.append("\npersonalInfoSex");
        }

        // Only presence is checked here, because the date picker has already checked the range
        // when it filled the field.
        if (personalInfoBirthday.getText().toString().isEmpty()) {
            personalInfoBirthday.onFail();
            result = false;
            scrollToView = personalInfoBirthday;
            sb.append("\npersonalInfoBirthday");
        }

        String phone = personalInfoPhone.getText().toString();
        // PHONE must match the whole string, so the '+' that the watcher keeps is allowed but any
        // space or dash inside the number makes it fail.
        if (!PHONE.matcher(phone).matches()) {
            personalInfoPhone.onFail();
            result = false;
            scrollToView = personalInfoPhone;
            sb.append("\npersonalInfoPhone");
        }

        String personalInfoEmail = this.personalInfoEmail.getText().toString();
        // Checked against Android's built-in email pattern, which must match the whole text.
        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(personalInfoEmail).matches()) {
            this.personalInfoEmail.onFail();
            result = false;
            scrollToView = this.personalInfoEmail;
            sb.append("\npersonalInfoEmail");
        }

        String personalInfoSocialLink = this.personalInfoSocialLink.getText().toString();
        // The social link must match Android's built-in web URL pattern over the whole text.
        if (!android.util.Patterns.WEB_URL.matcher(personalInfoSocialLink).matches()) {
            this.personalInfoSocialLink.onFail();
            result = false;
            scrollToView = this.personalInfoSocialLink;
            sb.append("\npersonalInfoSocialLink");
        }

        String parentsInfoName = this.parentsInfoName.getText().toString();
        // Checked with the same name rules as the personal names above.
        if (parentsInfoName.length() < NAME_MIN_LENGTH || !namePattern.matcher(parentsInfoName).matches()) {
            this.parentsInfoName.onFail();
            result = false;
            scrollToView = this.parentsInfoName;
            sb.append("\nparentsInfoName");
        }

        String parentsInfoPhone = this.parentsInfoPhone.getText().toString();
        if (!PHONE.matcher(parentsInfoPhone).matches()) {
            this.parentsInfoPhone.onFail();
            result = false;
            scrollToView = this.parentsInfoPhone;
            sb.append("\nparentsInfoPhone");
        }

        String parentsInfoEmail = this.parentsInfoEmail.getText().toString();
        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(parentsInfoEmail).matches()) {
            this.parentsInfoEmail.onFail();
            result = false;
            scrollToView = this.parentsInfoEmail;
            sb.append("\nparentsInfoEmail");
        }

        // The three radio groups are only checked for a selection. The text typed under 'other' or
        // 'yes' is not validated.
        if (radioGroupAboutAJT.getCheckedRadioButtonId() == -1) {
            radioGroupAboutAJT.onFail();
            result = false;
            scrollToView = radioGroupAboutAJT;
            sb.append("\nradioGroupAboutAJT");
        }

        if (radioGroupVisitCommunity.getCheckedRadioButtonId() == -1) {
            radioGroupVisitCommunity.onFail();
            result = false;
            scrollToView = radioGroupVisitCommunity;
            sb.append("\nradioGroupVisitCommunity");
        }

        if (radioGroupProjectAJT.getCheckedRadioButtonId() == -1) {
            radioGroupProjectAJT.onFail();
            result = false;
            scrollToView = radioGroupProjectAJT;
            sb.append("\nradioGroupProjectAJT");
        }

        // Same answered-or-'none' rule as checkFieldsIsFilled, but here the failure is marked on
        // the whole seminar block.
        if (getSeminarsAJTS().isEmpty() && !checkBoxNoSeminars.isChecked()) {
            layoutAJTSeminars.onFail();
            result = false;
            scrollToView = layoutAJTSeminars;
            sb.append("\nlayoutAJTSeminars");
        }

        if (getProgramsAJTS().isEmpty() && !checkBoxNoPrograms.isChecked()) {
            layoutSummerPrograms.onFail();
            result = false;
            scrollToView = layoutSummerPrograms;
            sb.append("\nlayoutSummerPrograms");
        }

        // Scrolls only when something failed; when every rule passes, the form is left where it
        // is.
        if (scrollToView != null) {
            scrollToFailed(scrollToView);
        } else {
            sb.append("null");
        }
        return result;
    }

    /**
     * Scrolls the page smoothly to the failed view's top and gives it focus. getY gives that top
     * position relative to the view's parent layout.
     */
    private void scrollToFailed(View toView) {
        ScrollView scrollView = this.findViewById(R.id.questionaryScrollView);
        scrollView.smoothScrollTo(0, (int) toView.getY());
        toView.requestFocus();
    }

    @Override
    public void onBackPressed() {
        // The default back handling closes the screen first, and the keyboard is hidden
        // afterwards. The custom back view in the action bar also comes through here.
        super.onBackPressed();
        Utils.hideSoftKeyboard(this);
    }

    @Override
    int getContentView() {
        // initAllBase inflates this layout, and every findViewById in initViews looks up ids
        // inside it.
        return R.layout.activity_questionary;
    }

}
