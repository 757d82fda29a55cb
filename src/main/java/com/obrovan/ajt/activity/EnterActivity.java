/*
 * Runs the sign-in screen: email and password login, VK and Facebook login, and links to account
 * creation and password recovery. Each login path sends a credential or access token through
 * AlefQuery on an io thread. ResponseHelper turns the reply into its data or a ResponseException,
 * and back on the main thread the "token" string is read. A non-empty token is stored with
 * SharedPreferencesUtil, the push registration token is sent if it has not been sent yet, and the
 * activity finishes and opens the next screen. Failures show a toast and clear the stored token.
 * VK and Facebook results only arrive if onActivityResult hands them to vkAuthCallback or
 * fbCallbackManager.
 */
package com.obrovan.ajt.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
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
import com.obrovan.ajt.services.MyFirebaseMessagingService;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.vk.api.sdk.VK;
import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthCallback;
import com.vk.api.sdk.auth.VKScope;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The sign-in button is enabled only while both fields hold text and the agreement box is checked.
 * Validation, the requests and navigation all happen in this one activity.
 */
public class EnterActivity extends FragmentActivity implements View.OnClickListener {
    public static final String LOG_AUTH_TAG = "authTag";

    /**
     * Scopes passed to VK.login when the VK button is tapped.
     */
    private static final List<VKScope> vkScopes = Arrays.asList(VKScope.EMAIL, VKScope.OFFLINE);
    /**
     * Read permissions passed to logInWithReadPermissions in onFB.
     */
    private static final List<String> fbScopes = Collections.singletonList("email");

    AppCompatImageButton withVK;
    AppCompatImageButton withFacebook;
    Button signIn;
    Button createAccount;
    Button forgotPassword;
    EditText email;
    EditText password;
    CustomButton agreement;
    CheckBox agreementCheckBox;

    FragmentManager fm;
    /**
     * When true, onBackPressed removes the first fragment in fm and clears this flag instead of
     * leaving the screen.
     */
    boolean fragmentIsVisible = false;
    AppCompatImageButton returnArrow;

    /**
     * Passed to VK.onActivityResult; onLogin exchanges the VK access token for the server's own
     * token, following the same steps as the other two login paths.
     */
    private final VKAuthCallback vkAuthCallback = new VKAuthCallback() {
        @Override
        @SuppressLint("CheckResult")
        public void onLogin(@NotNull VKAccessToken token) {
            final String vk_token = token.getAccessToken();
            final MProgressDialog progressDialog = new MProgressDialog(EnterActivity.this, getString(R.string.progress_text_enter_fb_vk));
            progressDialog.show();

            // The request runs on Schedulers.io(), the response is checked in map (a server error
            // becomes a ResponseException that reaches the error consumer), and both consumers run
            // on the main thread because they touch views and start activities.
            disposables.add(AlefQuery.loginVK(vk_token)
                    .subscribeOn(Schedulers.io())
                    .map(obj -> ResponseHelper.responseDataOrThrow(obj, response -> response))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(obj -> {
                        // The server token is the string under "token" in the response data.
                        String token_response = App.GSON.fromJson(obj.getAsJsonPrimitive("token"), String.class).toString();
                        // With an empty token nothing is stored and no screen opens; only the
                        // dialog is dismissed, so the user stays here.
                        if (!token_response.isEmpty()) {
                            SharedPreferencesUtil.setToken(token_response);
                            getAndSendRegistrationToken();
                            // isFirstDrawerOpen is a static flag on BaseActivity, set before the
                            // next screen starts.
                            EnterActivity.this.finish();
                            BaseActivity.isFirstDrawerOpen = true;

                            //Переходим к мероприятию или ленте мероприятий
                            if (getIntent() != null && getIntent().getStringExtra("EXTRA_EVENTS") != null) {
                                // An EXTRA_EVENTS string this screen was launched with is
                                // forwarded unchanged, so login resumes at that event instead of
                                // the events list.
                                startActivity(new Intent(getApplicationContext(),EventMoreActivity.class).putExtra("EXTRA_EVENTS",getIntent().getStringExtra("EXTRA_EVENTS")));
                            } else {
                                startActivity(new Intent(getApplicationContext(), EventsActivity.class));
                            }
                        }
                        progressDialog.dismiss();
                    }, throwable -> {
                        
                        LogUtil.e("errorTag", "Error: " + throwable.getMessage());

                        // A ResponseException carries the server's error message; any other
                        // failure, such as a network error, gets the generic connection message.
                        if (throwable instanceof ResponseException) {
                            onResponseException((ResponseException) throwable);
                        } else {
                            onError();
                        }

                        // The dialog is dismissed in both branches so it never stays over the
                        // screen after a reply.
                        progressDialog.dismiss();
                    }));
        }

        @Override
        public void onLoginFailed(final int errorCode) {
            // The error code is not inspected; every VK failure shows the same toast.
            Functions.showToast(EnterActivity.this,getString(R.string.toast_enter_vk_auth_error));
        }
    };

    /**
     * Receives Facebook results from onActivityResult and dispatches them to the callback
     * registered in onFB.
     */
    private final CallbackManager fbCallbackManager = CallbackManager.Factory.create();
    /** Login requests still running; disposed when the screen is destroyed. */
    private final CompositeDisposable disposables = new CompositeDisposable();

    //
    // Activity lifecycle direct overrides
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Installed before super.onCreate so the handler is already in place while the layout is
        // built; it replaces the default handler for every thread.
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));

        super.onCreate(savedInstanceState);

        fm = getSupportFragmentManager();


        // A stored non-empty token means the user is already signed in, so the screen closes and
        // NewsActivity opens. finish() does not return from onCreate, so the setup below still
        // runs for this instance.
        if (!SharedPreferencesUtil.getToken().equalsIgnoreCase("")) {
            this.finish();
            BaseActivity.isFirstDrawerOpen = true;
            startActivity(new Intent(getApplicationContext(), NewsActivity.class));
        }
        setContentView(R.layout.enter_activity);

        //button init
        signIn = findViewById(R.id.enterSignIn);
        withFacebook = findViewById(R.id.enterFB);
        withVK = findViewById(R.id.enterVK);
        returnArrow = findViewById(R.id.returnArrow);
        //link button init
        createAccount = findViewById(R.id.enterCreateAccount);
        forgotPassword = findViewById(R.id.enterForgotPassword);
        //edit text init
        email = findViewById(R.id.enterLogin);
        password = findViewById(R.id.enterPassword);
        //custom button init
        agreementCheckBox = findViewById(R.id.checkBoxAgreement);
        agreement = findViewById(R.id.agreement);

        //font init
        signIn.setTypeface(Constants.PFSquareSansPro_Bold);
        createAccount.setTypeface(Constants.PFSquareSansPro_Regular);
        forgotPassword.setTypeface(Constants.PFSquareSansPro_Regular);
        email.setTypeface(Constants.PFSquareSansPro_Regular);
        password.setTypeface(Constants.PFSquareSansPro_Regular);
        ((TextView)findViewById(R.id.enterLabelClassic)).setTypeface(Constants.PFSquareSansPro_Regular);
        ((TextView)findViewById(R.id.enterLabelOther)).setTypeface(Constants.PFSquareSansPro_Regular);

        //button listener init
        signIn.setOnClickListener(this);
        withFacebook.setOnClickListener(this);
        withVK.setOnClickListener(this);
        returnArrow.setOnClickListener(this);

        //link button listener init
        createAccount.setOnClickListener(this);
        forgotPassword.setOnClickListener(this);

        //custom button settings
        agreement.setMovementMethod(LinkMovementMethod.getInstance());
        agreement.setTypeface(Constants.PFSquareSansPro_Regular);
        String textAgreement =  getString(R.string.enter_activity_accept_agreement);
        // Together with LinkMovementMethod above, links inside the HTML agreement text become
        // tappable.
        agreement.setText(Html.fromHtml(textAgreement));


        //дизейблить кнопку если соглашение не принято
        agreementCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setSendButtonEnabled(checkFieldsIsFilled());
            }
        });

        // One watcher serves both fields; only afterTextChanged acts, re-evaluating the button
        // after every edit.
        TextWatcher textWatcherEmail = new TextWatcher() {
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

        email.addTextChangedListener(textWatcherEmail);
        password.addTextChangedListener(textWatcherEmail);
        // Sets the starting state; with empty fields the button starts disabled.
        setSendButtonEnabled(checkFieldsIsFilled());

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing drops pending login subscribers, so a reply arriving after destruction does
        // not dismiss dialogs or start screens from a dead activity.
        disposables.dispose();
    }

    /** Проверить заполнение полей какаунда */
    private boolean checkFieldsIsFilled(){
        if(email.getText().toString().isEmpty()) return false;
        if(password.getText().toString().isEmpty()) return false;
        return agreementCheckBox.isChecked();
    }

    /** Включает или дизейблит кнопку */
    private void setSendButtonEnabled(boolean enable){
        signIn.setEnabled(enable);

        Drawable background;
        if(enable) background=ContextCompat.getDrawable(this, R.drawable.button_style);
        else    background=ContextCompat.getDrawable(this, R.drawable.button_disabled);
        signIn.setBackground(background);


    }

    //
    // View.onClickListener override
    //

    @Override
    @SuppressLint("CheckResult")
    public void onClick(View target) {

        // Dispatches on view id; every clickable view registered in onCreate has a case here.
        switch (target.getId()) {


            case R.id.enterCreateAccount:

                // Finishing first removes this screen from the back stack, so back from the next
                // screen does not return here.
                this.finish();
                startActivity(new Intent(this.getApplicationContext(), CreateAccountActivity.class));

                break;

            case R.id.enterFB:
                onFB();
                break;

            case R.id.enterForgotPassword:

                this.finish();
                startActivity(new Intent(this.getApplicationContext(), ForgotPasswordActivity.class));

                break;

            case R.id.enterSignIn:

                // Checked again on click; it shows a toast naming the empty field and skips the
                // request.
                if (!isEmptyFields()) {

                    final MProgressDialog progressDialog = new MProgressDialog(this, getString(R.string.progress_text_enter));
                    progressDialog.show();

                    disposables.add(AlefQuery.login(email.getText().toString().trim(), password.getText().toString())
                            .subscribeOn(Schedulers.io())
                            .map(obj -> ResponseHelper.responseDataOrThrow(obj, response -> response))
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(obj -> {
                                String token = App.GSON.fromJson(obj.getAsJsonPrimitive("token"), String.class).toString();
                                if (!token.isEmpty()) {
                                    SharedPreferencesUtil.setToken(token);
                                    getAndSendRegistrationToken();
                                    this.finish();
                                    BaseActivity.isFirstDrawerOpen = true;

                                    if (getIntent() != null && getIntent().getStringExtra("EXTRA_EVENTS") != null) {
                                        startActivity(new Intent(getApplicationContext(),EventMoreActivity.class).putExtra("EXTRA_EVENTS",getIntent().getStringExtra("EXTRA_EVENTS")));
                                    } else {
                                        startActivity(new Intent(getApplicationContext(), EventsActivity.class));
                                    }

                                }
                                progressDialog.dismiss();
                            }, throwable -> {
                                LogUtil.e("errorTag", "Error: " + throwable.getMessage());

                                if (throwable instanceof ResponseException) {
                                    onResponseException((ResponseException) throwable);
                                } else {
                                    onError();
                                }

                                progressDialog.dismiss();
                            }));
                }

                break;

            case R.id.enterVK:
                // Opens VK authorization; the result comes back through onActivityResult into
                // vkAuthCallback.
                VK.login(this, vkScopes);
                break;
            case R.id.returnArrow:
                // Routed through onBackPressed so an open fragment is closed before the activity
                // itself.
                onBackPressed();
                break;

        }
    }

    /**
     * Shows the server's errorMessage and clears the stored token, so the check in onCreate will
     * not skip this screen next time.
     */
    public void onResponseException(ResponseException responseException) {
        Functions.showToast(this, responseException.statusResponse.errorMessage);
        SharedPreferencesUtil.setToken("");
    }

    /**
     * Same reset as onResponseException, but with a fixed connection-error message.
     */
    public void onError() {
        Functions.showToast(this, getString(R.string.login_connect_error));
        SharedPreferencesUtil.setToken("");
    }

    /**
     * Reads the stored push token and sends it only while isTokenSent() is false. It is called
     * right after the login token is stored.
     */
    final void getAndSendRegistrationToken() {
        String token = SharedPreferencesUtil.getPushToken();
        if (!SharedPreferencesUtil.isTokenSent()) {
            MyFirebaseMessagingService.sendToken(token);
        }
    }

    /**
     * Returns true and toasts for the first empty field found; email is checked before password,
     * so with both empty only the email toast appears. equalsIgnoreCase("") matches only an empty
     * string.
     */
    private boolean isEmptyFields() {

        if (email.getText().toString().equalsIgnoreCase("")) {
            Toast.makeText(getApplicationContext(), getString(R.string.toast_enter_fill_email_login), Toast.LENGTH_SHORT).show();
            return true;
        } else if (password.getText().toString().equalsIgnoreCase("")) {
            Toast.makeText(getApplicationContext(), getString(R.string.toast_enter_fill_pass), Toast.LENGTH_SHORT).show();
            return true;
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        if(fragmentIsVisible){
            fragmentIsVisible = false;
            // Takes index 0 of fm.getFragments(), so it relies on at least one fragment being
            // attached whenever the flag is true.
            fm.beginTransaction().remove(fm.getFragments().get(0)).commit();
        }
        else
            super.onBackPressed();
    }

    /**
     * Registers a fresh callback on the shared LoginManager each time the button is tapped, then
     * starts login. The result is delivered through fbCallbackManager from onActivityResult.
     */
    public void onFB() {
        LoginManager loginManager = LoginManager.getInstance();
        loginManager.registerCallback(fbCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            @SuppressLint("CheckResult")
            public void onSuccess(LoginResult loginResult) {
                // The Facebook access token is exchanged for the server token in the same way as
                // the VK and email paths.
                final String fb_token = loginResult.getAccessToken().getToken();
                final MProgressDialog progressDialog = new MProgressDialog(EnterActivity.this, getString(R.string.progress_text_enter_fb_vk));
                progressDialog.show();

                disposables.add(AlefQuery.loginFB(fb_token)
                        .subscribeOn(Schedulers.io())
                        .map(obj -> ResponseHelper.responseDataOrThrow(obj, response -> response))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(obj -> {
                            String token = App.GSON.fromJson(obj.getAsJsonPrimitive("token"), String.class).toString();
                            if (!token.isEmpty()) {
                                SharedPreferencesUtil.setToken(token);
                                getAndSendRegistrationToken();
                                EnterActivity.this.finish();
                                BaseActivity.isFirstDrawerOpen = true;

                                if (getIntent() != null && getIntent().getStringExtra("EXTRA_EVENTS") != null) {
                                    startActivity(new Intent(getApplicationContext(),EventMoreActivity.class).putExtra("EXTRA_EVENTS",getIntent().getStringExtra("EXTRA_EVENTS")));
                                } else {
                                    startActivity(new Intent(getApplicationContext(), EventsActivity.class));
                                }
                            }
                            progressDialog.dismiss();
                        }, throwable -> {
                            LogUtil.e("errorTag", "Error: " + throwable.getMessage());

                            if (throwable instanceof ResponseException) {
                                onResponseException((ResponseException) throwable);
                            } else {
                                // Qualified with EnterActivity.this because inside this
                                // FacebookCallback a bare onError would name the callback's own
                                // onError(FacebookException).
                                EnterActivity.this.onError();
                            }

                            progressDialog.dismiss();
                        }));
            }

            // A cancelled Facebook login does nothing; no dialog was shown yet, so the screen
            // stays as it was.
            @Override
            public void onCancel() {

            }

            @Override
            public void onError(final FacebookException e) {
                // The FacebookException's details are not shown; the toast is the same for every
                // Facebook failure.
                Functions.showToast(EnterActivity.this,getString(R.string.toast_enter_fb_auth_error));
            }
        });
        loginManager.logInWithReadPermissions(this, fbScopes);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // VK handles its own result; everything else goes to Facebook and the default handling
        if (data == null || !VK.onActivityResult(requestCode, resultCode, data, vkAuthCallback)) {
            // When data is null VK is not consulted, and any result VK did not handle goes to
            // Facebook and the default handling.
            fbCallbackManager.onActivityResult(requestCode, resultCode, data);
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
