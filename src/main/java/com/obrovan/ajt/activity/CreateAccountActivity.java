/*
 * Sign-up screen whose submit button is enabled only while the email and both password fields are
 * non-empty and the agreement box is checked. Submitting checks the fields again, shows a progress
 * dialog, and sends the trimmed email and the password to AlefQuery.newUser on the io scheduler.
 * On success the returned token is saved, this screen closes and NewsActivity opens. On failure a
 * toast appears and the saved token is cleared. A pending request is disposed in onDestroy.
 */
package com.obrovan.ajt.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageButton;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obrovan.ajt.R;
import com.obrovan.ajt.constants.Constants;
import com.obrovan.ajt.custom_view.CustomButton;
import com.obrovan.ajt.dialogs.MProgressDialog;
import com.obrovan.ajt.helpers.AlefQuery;
import com.obrovan.ajt.helpers.App;
import com.obrovan.ajt.helpers.Functions;
import com.obrovan.ajt.helpers.LogUtil;
import com.obrovan.ajt.helpers.ResponseException;
import com.obrovan.ajt.helpers.ResponseHelper;
import com.obrovan.ajt.helpers.SharedPreferencesUtil;
import com.obrovan.ajt.helpers.TopExceptionHandler;
import com.google.gson.JsonObject;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONException;

public class CreateAccountActivity extends Activity implements View.OnClickListener {

    Button create,
            signIn,
            forgotPassword;

    AppCompatImageButton returnArrow;

    EditText email,
            pass,
            confirmPass;

    CheckBox agreementCheckBox;

    CustomButton agreement;

    /** The sign-up request while it runs; disposed when the screen is destroyed. */
    Disposable request;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installs TopExceptionHandler as the default for uncaught exceptions in any thread
        // without its own handler.
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(
                CreateAccountActivity.this));
        setContentView(R.layout.create_account_activity);
        super.onCreate(savedInstanceState);
        create = findViewById(R.id.createSubmit);
        signIn = findViewById(R.id.createSignIn);
        forgotPassword = findViewById(R.id.createForgotPassword);
        email = findViewById(R.id.createLogin);
        pass = findViewById(R.id.createPassword);
        confirmPass = findViewById(R.id.createConfigPassword);
        returnArrow = findViewById(R.id.returnArrow);
        create.setTypeface(Constants.PFSquareSansPro_Bold);
        signIn.setTypeface(Constants.PFSquareSansPro_Regular);
        forgotPassword.setTypeface(Constants.PFSquareSansPro_Regular);
        email.setTypeface(Constants.PFSquareSansPro_Regular);
        pass.setTypeface(Constants.PFSquareSansPro_Regular);
        confirmPass.setTypeface(Constants.PFSquareSansPro_Regular);
        ((TextView) findViewById(R.id.createLabelNewUser)).setTypeface(Constants.PFSquareSansPro_Regular);
        agreementCheckBox = findViewById(R.id.checkBoxAgreement);
        agreement = findViewById(R.id.agreement);
        create.setOnClickListener(this);
        signIn.setOnClickListener(this);
        forgotPassword.setOnClickListener(this);
        returnArrow.setOnClickListener(this);

        // LinkMovementMethod makes links in the HTML agreement text clickable.
        agreement.setMovementMethod(LinkMovementMethod.getInstance());
        agreement.setTypeface(Constants.PFSquareSansPro_Regular);
        agreement.setText(Html.fromHtml(getString(R.string.create_account_activity_accept_agreement)));

        // Changes to the checkbox and to each field's text recompute the button state.
        agreementCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setSendButtonEnabled(checkFieldsIsFilled());
            }
        });

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                setSendButtonEnabled(checkFieldsIsFilled());
            }
        };

        email.addTextChangedListener(textWatcher);
        pass.addTextChangedListener(textWatcher);
        confirmPass.addTextChangedListener(textWatcher);
        // Sets the initial state, so an empty form starts with the button disabled.
        setSendButtonEnabled(checkFieldsIsFilled());
    }

    /**
     * Checks only for emptiness: whitespace counts as filled, and the passwords need not match
     * here.
     */
    private boolean checkFieldsIsFilled() {
        if (email.getText().toString().isEmpty()) {
            return false;
        }
        if (pass.getText().toString().isEmpty()) {
            return false;
        }
        if (confirmPass.getText().toString().isEmpty()) {
            return false;
        }
        if (!agreementCheckBox.isChecked()) {
            return false;
        }
        return true;
    }

    /**
     * Swaps the background between the normal and disabled drawables to match the enabled state.
     */
    private void setSendButtonEnabled(boolean flag) {
        create.setEnabled(flag);
        create.setBackground(flag ? ContextCompat.getDrawable(this, R.drawable.button_style)
                : ContextCompat.getDrawable(this, R.drawable.button_disabled));
    }

    /**
     * Forgot-password and sign-in close this screen and open the other one; the arrow acts as
     * system back.
     */
    @Override
    public void onClick(View arg0) {
        switch (arg0.getId()) {
            case R.id.createForgotPassword:
                finish();
                startActivity(new Intent(getApplicationContext(), ForgotPasswordActivity.class));
                break;

            case R.id.createSignIn:
                finish();
                startActivity(new Intent(getApplicationContext(), EnterActivity.class));
                break;

            case R.id.createSubmit:
                createAJTAccount();
                break;

            case R.id.returnArrow:
                onBackPressed();
                break;
        }
    }

    /**
     * isEmptyFields catches what the enabled button does not, such as mismatched passwords.
     */
    @SuppressLint("CheckResult")
    private void createAJTAccount() {
        if (isEmptyFields()) return;

        MProgressDialog dialog = new MProgressDialog(this, getString(R.string.progress_text_wait));
        dialog.show();

        // With passThrough the response data stays a JsonObject; errors raised here reach the
        // error callback.
        Single<JsonObject> observableResponse =
                AlefQuery.newUser(email.getText().toString().trim(), pass.getText().toString())
                        .subscribeOn(Schedulers.io())
                        .map(jo -> ResponseHelper.responseDataOrThrow(jo, CreateAccountActivity::passThrough));

        request = observableResponse.observeOn(AndroidSchedulers.mainThread()).subscribe(jo -> {
            // Gson reads the "token" primitive as a String, which is saved before the screen
            // changes.
            SharedPreferencesUtil.setToken(App.GSON.fromJson(jo.getAsJsonPrimitive("token"), String.class).toString());
            Toast.makeText(getApplicationContext(), getString(R.string.toast_create_account_success), Toast.LENGTH_SHORT).show();
            finish();
            BaseActivity.isFirstDrawerOpen = true;
            startActivity(new Intent(getApplicationContext(), NewsActivity.class));

            dialog.dismiss();
        }, e -> {
            LogUtil.e("errorTag", "Error: " + e.getMessage());

            if (e instanceof ResponseException) {
                onResponseException((ResponseException)e);
            } else {
                onError();
            }

            dialog.dismiss();
        });

    }

    @Override
    protected void onDestroy() {
        // Disposing keeps the success and error callbacks from running after the screen is gone.
        super.onDestroy();
        if (request != null) {
            request.dispose();
        }
    }

    /**
     * Identity converter for responseDataOrThrow: the data is returned unchanged.
     */
    private static JsonObject passThrough (JsonObject jo) throws JSONException {
        return jo;
    }

    /**
     * Shows the error message carried in the response status and clears the saved token.
     */
    public void onResponseException (ResponseException e) {
        Functions.showToast(this, e.statusResponse.errorMessage);
        SharedPreferencesUtil.setToken("");
    }

    public void onError() {
        Functions.showToast(this, this.getString(R.string.login_connect_error));
        SharedPreferencesUtil.setToken("");
    }

    /**
     * Reports the first problem with a toast and returns true to stop submission: empty email,
     * empty password, then a confirmation that differs ("abc" against "abd", or an empty one). The
     * email is not trimmed here, unlike in the request.
     */
    private boolean isEmptyFields() {
        if (email.getText().toString().equalsIgnoreCase("")) {
            Toast.makeText(getApplicationContext(), getString(R.string.toast_create_account_fill_email), Toast.LENGTH_SHORT).show();
            return true;
        } else if (pass.getText().toString().equalsIgnoreCase("")) {
            Toast.makeText(getApplicationContext(), getString(R.string.toast_create_account_fill_pass), Toast.LENGTH_SHORT).show();
            return true;
        } else if (!pass.getText().toString().equals(confirmPass.getText().toString())) {
            Toast.makeText(getApplicationContext(), getString(R.string.toast_create_account_pass_not_match), Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }
}
