/*
 * Lets a user who is not signed in ask the server to send a password reminder to an email address,
 * with links to sign-in and account creation. One click handler routes all four buttons. The
 * reminder button checks the field, shows a progress dialog and sends the trimmed email on the io
 * scheduler, then handles the answer on the main thread. On success the user goes to sign-in; on
 * failure a toast appears and the stored token is cleared.
 */
package com.obrovan.ajt.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageButton;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obrovan.ajt.R;
import com.obrovan.ajt.constants.Constants;
import com.obrovan.ajt.dialogs.MProgressDialog;
import com.obrovan.ajt.helpers.AlefQuery;
import com.obrovan.ajt.helpers.Functions;
import com.obrovan.ajt.helpers.LogUtil;
import com.obrovan.ajt.helpers.ResponseException;
import com.obrovan.ajt.helpers.ResponseHelper;
import com.obrovan.ajt.helpers.SharedPreferencesUtil;
import com.obrovan.ajt.helpers.TopExceptionHandler;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * This class lets not logged users request a password reminder for their email address.
 */

public class ForgotPasswordActivity extends Activity implements View.OnClickListener {

    Button forgotPassword, enter, createAccount;
    EditText email;
    AppCompatImageButton returnArrow;
    /** The reminder request while it runs; disposed when the screen is destroyed. */
    Disposable request;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installed before the layout and super.onCreate, so a crash during setup reaches the
        // handler.
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
        setContentView(R.layout.forgot_password_activity);
        super.onCreate(savedInstanceState);

        forgotPassword = findViewById(R.id.forgotPassword);
        enter = findViewById(R.id.forgotSignIn);
        createAccount = findViewById(R.id.forgotCreateAccount);
        email = findViewById(R.id.forgotLogin);
        returnArrow = findViewById(R.id.returnArrow);

        forgotPassword.setTypeface(Constants.PFSquareSansPro_Bold);
        enter.setTypeface(Constants.PFSquareSansPro_Regular);
        createAccount.setTypeface(Constants.PFSquareSansPro_Regular);
        email.setTypeface(Constants.PFSquareSansPro_Regular);
        ((TextView)findViewById(R.id.forgotLabel)).setTypeface(Constants.PFSquareSansPro_Regular);

        forgotPassword.setOnClickListener(this);
        enter.setOnClickListener(this);
        createAccount.setOnClickListener(this);
        returnArrow.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Sign-in and create-account close this screen before opening the next one, so back does
        // not return here.
        switch (v.getId()) {
            case R.id.forgotPassword:
                forgotAJTPassword();
                break;
            case R.id.forgotSignIn:
                finish();
                startActivity(new Intent(getApplicationContext(), EnterActivity.class));
                break;
            case R.id.forgotCreateAccount:
                finish();
                startActivity(new Intent(getApplicationContext(), CreateAccountActivity.class));
                break;
            case R.id.returnArrow:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @SuppressLint("CheckResult")
    private void forgotAJTPassword() {
        // Nothing is sent when the field is blank; isEmptyFields has already shown a toast in that
        // case.
        if (!isEmptyFields()) {
            final MProgressDialog progressDialog = new MProgressDialog(this, getString(R.string.progress_text_wait));
            progressDialog.show();
            // The reference is kept so onDestroy can dispose the request if the screen goes away
            // first.
            request = AlefQuery.remindPassword(email.getText().toString().trim())
                    .subscribeOn(Schedulers.io())
                    .map(ResponseHelper::okResponseOrThrow)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(b -> {
                        Toast.makeText(getApplicationContext(), getString(R.string.toast_forgot_password_sent), Toast.LENGTH_SHORT).show();
                        finish();
                        startActivity(new Intent(getApplicationContext(), EnterActivity.class));
                        // The progress dialog is dismissed in both the success path and the
                        // failure path.
                        progressDialog.dismiss();
                    }, e -> {
                        LogUtil.e("errorTag", "Error: " + e.getMessage());
                        if (e instanceof ResponseException) {
                            onResponseException((ResponseException) e);
                        } else {
                            onError();
                        }
                        progressDialog.dismiss();
                    });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // request stays null when no reminder was ever requested.
        if (request != null) {
            request.dispose();
        }
    }

    /**
     * Server-reported errors show the no-email message and clear the stored token.
     */
    public void onResponseException(ResponseException e) {
        Functions.showToast(ForgotPasswordActivity.this, getString(R.string.no_email_error));
        SharedPreferencesUtil.setToken("");
    }

    public void onError() {
        // Other failures show a connection error and also clear the stored token.
        Functions.showToast(ForgotPasswordActivity.this, getString(R.string.login_connect_error));
        SharedPreferencesUtil.setToken("");
    }

    /**
     * Returns true and shows a toast when the email is empty or only whitespace; for example, "  "
     * trims to "" and counts as empty.
     */
    private boolean isEmptyFields() {
        if (email.getText().toString().trim().equalsIgnoreCase("")) {
            Toast.makeText(getApplicationContext(), getString(R.string.toast_forgot_password_enter_email), Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }
}
