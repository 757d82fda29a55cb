/*
 * Covers the sign-in, sign-up and password-reminder screens against the inherited test server:
 * which inputs enable the buttons, what each screen stores and opens on success, and what it shows
 * on refusal. A successful flow finishes the screen, stores a session token in preferences and
 * starts the next activity, which nextStarted reads back. The Facebook and VK sign-ins are driven
 * by answering, with a result the test builds, the for-result request the screen starts. One test
 * stops each screen while answerNothing holds its request open and checks that the request is
 * dropped.
 */
package com.obrovan.ajt;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.obrovan.ajt.activity.CreateAccountActivity;
import com.obrovan.ajt.activity.EnterActivity;
import com.obrovan.ajt.activity.EventMoreActivity;
import com.obrovan.ajt.activity.EventsActivity;
import com.obrovan.ajt.activity.ForgotPasswordActivity;
import com.obrovan.ajt.activity.NewsActivity;
import com.obrovan.ajt.helpers.AlefQuery;
import com.obrovan.ajt.helpers.SharedPreferencesUtil;
import com.facebook.login.LoginManager;
import com.vk.api.sdk.VK;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends AppTestBase {

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static int backgroundOf(Activity activity, int id) {
        // Compares the drawable resource the background was created from, so the disabled and
        // enabled styles are told apart by resource id.
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void signInButtonWaitsForBothFieldsAndTheAgreement() {
        EnterActivity enter = launch(EnterActivity.class);
        Button signIn = enter.findViewById(R.id.enterSignIn);
        assertFalse(signIn.isEnabled());
        assertEquals(R.drawable.button_disabled, backgroundOf(enter, R.id.enterSignIn));
        type(enter, R.id.enterLogin, MAIL);
        type(enter, R.id.enterPassword, PASS);
        // Login and password alone leave the button disabled; the agreement checkbox is the third
        // condition.
        assertFalse(signIn.isEnabled());
        ((CheckBox) enter.findViewById(R.id.checkBoxAgreement)).setChecked(true);
        assertTrue(signIn.isEnabled());
        assertEquals(R.drawable.button_style, backgroundOf(enter, R.id.enterSignIn));
        // Clearing the password disables the button again, so the state is recomputed on each
        // change.
        type(enter, R.id.enterPassword, "");
        assertFalse(signIn.isEnabled());
    }

    private EnterActivity signInWith(String password, Intent intent) {
        EnterActivity enter = launch(EnterActivity.class, intent);
        // The address is padded with spaces, yet the success tests still sign in and find the
        // token stored under MAIL.
        type(enter, R.id.enterLogin, " " + MAIL + " ");
        type(enter, R.id.enterPassword, password);
        ((CheckBox) enter.findViewById(R.id.checkBoxAgreement)).setChecked(true);
        click(enter, R.id.enterSignIn);
        return enter;
    }

    @Test
    public void emailSignInStoresTheSessionSendsThePushTokenAndOpensEvents() {
        // The push token is stored before sign-in, so a successful login has a token to send.
        SharedPreferencesUtil.setPushToken("push-1");
        EnterActivity enter = signInWith(PASS, null);
        waitFor("sign-in", enter::isFinishing);
        assertFalse(SharedPreferencesUtil.getToken().isEmpty());
        // A plain sign-in opens the events list.
        assertEquals(EventsActivity.class.getName(), nextStarted().getComponent().getClassName());
        waitFor("push token sent", SharedPreferencesUtil::isTokenSent);
        assertEquals("push-1", server.pushTokenOf(MAIL));
        // queryOf gives the request's URL query, which must hold only func=login.
        assertEquals("the password travels in the body, not the URL", "func=login", server.queryOf("login"));
    }

    @Test
    public void signInFromATappedEventOpensThatEvent() {
        // An EXTRA_EVENTS JSON passed to the sign-in screen is forwarded unchanged to the event
        // details screen once sign-in succeeds.
        Intent intent = new Intent().putExtra("EXTRA_EVENTS", "{\"id\":\"201\"}");
        EnterActivity enter = signInWith(PASS, intent);
        waitFor("sign-in", enter::isFinishing);
        Intent next = nextStarted();
        assertEquals(EventMoreActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("{\"id\":\"201\"}", next.getStringExtra("EXTRA_EVENTS"));
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndStoresNoSession() {
        EnterActivity enter = signInWith("wrong", null);
        // The toast shows the server's own refusal text.
        waitFor("refusal", () -> "Неверный e-mail или пароль".equals(lastToast()));
        assertEquals("", SharedPreferencesUtil.getToken());
        assertFalse(enter.isFinishing());
    }

    @Test
    public void aStoredSessionGoesStraightToTheNews() {
        signIn();
        EnterActivity enter = launch(EnterActivity.class);
        // With a stored session, EnterActivity finishes during launch and opens the news instead
        // of showing the form.
        assertTrue(enter.isFinishing());
        assertEquals(NewsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    private CreateAccountActivity signUp(String mail, String password, String confirm) {
        CreateAccountActivity create = launch(CreateAccountActivity.class);
        type(create, R.id.createLogin, mail);
        type(create, R.id.createPassword, password);
        type(create, R.id.createConfigPassword, confirm);
        ((CheckBox) create.findViewById(R.id.checkBoxAgreement)).setChecked(true);
        click(create, R.id.createSubmit);
        return create;
    }

    @Test
    public void signingUpCreatesTheAccountAndOpensTheNews() {
        CreateAccountActivity create = signUp("new@example.com", "pw1", "pw1");
        waitFor("sign-up", create::isFinishing);
        assertEquals(create.getString(R.string.toast_create_account_success), lastToast());
        assertFalse(SharedPreferencesUtil.getToken().isEmpty());
        assertEquals(NewsActivity.class.getName(), nextStarted().getComponent().getClassName());
        // A direct login returning status 0 confirms that the new account exists on the server.
        assertEquals(0, AlefQuery.login("new@example.com", "pw1").blockingGet().get("status").getAsInt());
        assertEquals("func=new_user", server.queryOf("new_user"));
    }

    @Test
    public void signUpRefusesDifferentPasswordsAndATakenEmail() {
        CreateAccountActivity create = signUp("other@example.com", "pw1", "pw2");
        // Mismatched passwords are refused locally, with an immediate toast, and a later login
        // returns status 1, so no account was made.
        assertEquals(create.getString(R.string.toast_create_account_pass_not_match), lastToast());
        assertEquals(1, AlefQuery.login("other@example.com", "pw1").blockingGet().get("status").getAsInt());

        // MAIL is already registered on the test server, so the server refuses it as taken.
        create = signUp(MAIL, "pw1", "pw1");
        waitFor("refusal", () -> "Пользователь с таким e-mail уже зарегистрирован".equals(lastToast()));
        assertFalse(create.isFinishing());
    }

    @Test
    public void thePasswordReminderAnswersKnownUnknownAndEmptyAddresses() {
        ForgotPasswordActivity forgot = launch(ForgotPasswordActivity.class);
        click(forgot, R.id.forgotPassword);
        // An empty address is refused with a toast before any request.
        assertEquals(forgot.getString(R.string.toast_forgot_password_enter_email), lastToast());

        type(forgot, R.id.forgotLogin, "nobody@example.com");
        click(forgot, R.id.forgotPassword);
        waitFor("refusal", () -> forgot.getString(R.string.no_email_error).equals(lastToast()));

        type(forgot, R.id.forgotLogin, MAIL);
        click(forgot, R.id.forgotPassword);
        waitFor("reminder", forgot::isFinishing);
        assertEquals(forgot.getString(R.string.toast_forgot_password_sent), lastToast());
        assertEquals(EnterActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** Leaves the screen while its request waits for an answer, then waits for the request to be dropped. */
    private static void leaveWhileAsked(ActivityController<?> screen, CountDownLatch request) {
        // A latch count of 1 marks the request as under way, so the screen is torn down only while
        // the call is in flight; a count of 0 marks it as dropped.
        waitFor("the request", () -> request.getCount() == 1);
        // The controller needs pause, stop and destroy in this order.
        screen.pause().stop().destroy();
        waitFor("the request dropped", () -> request.getCount() == 0);
    }

    @Test
    public void leavingAScreenDropsItsRunningRequest() throws Exception {
        // Built with a controller instead of launch so the test can later drive the screen through
        // destroy.
        ActivityController<EnterActivity> enter = Robolectric.buildActivity(EnterActivity.class).setup();
        type(enter.get(), R.id.enterLogin, MAIL);
        type(enter.get(), R.id.enterPassword, PASS);
        ((CheckBox) enter.get().findViewById(R.id.checkBoxAgreement)).setChecked(true);
        // The hold is set up before the click, so the login request is the one left unanswered.
        CountDownLatch login = answerNothing();
        click(enter.get(), R.id.enterSignIn);
        leaveWhileAsked(enter, login);

        ActivityController<CreateAccountActivity> create = Robolectric.buildActivity(CreateAccountActivity.class).setup();
        type(create.get(), R.id.createLogin, "new@example.com");
        type(create.get(), R.id.createPassword, "pw1");
        type(create.get(), R.id.createConfigPassword, "pw1");
        ((CheckBox) create.get().findViewById(R.id.checkBoxAgreement)).setChecked(true);
        CountDownLatch signUp = answerNothing();
        click(create.get(), R.id.createSubmit);
        leaveWhileAsked(create, signUp);

        ActivityController<ForgotPasswordActivity> forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup();
        type(forgot.get(), R.id.forgotLogin, MAIL);
        CountDownLatch reminder = answerNothing();
        click(forgot.get(), R.id.forgotPassword);
        leaveWhileAsked(forgot, reminder);
    }

    /**
     * Takes the next activity started for result, checks that its action is the SDK login action,
     * and sends back RESULT_OK with an access_token extra only when token is non-null.
     */
    private static void answer(EnterActivity enter, String action, String token) {
        ShadowActivity shadow = shadowOf(enter);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        Intent result = new Intent();
        if (token != null) {
            result.putExtra("access_token", token);
        }
        shadow.receiveResult(request.intent, Activity.RESULT_OK, result);
    }

    @Test
    public void facebookSignInSwapsItsTokenForASession() {
        EnterActivity enter = launch(EnterActivity.class);
        click(enter, R.id.enterFB);
        answer(enter, LoginManager.ACTION_LOGIN, null);
        // A result without a token shows the Facebook auth error toast.
        assertEquals(enter.getString(R.string.toast_enter_fb_auth_error), lastToast());

        click(enter, R.id.enterFB);
        // With a token, the screen exchanges it with the server for a session, then opens events.
        answer(enter, LoginManager.ACTION_LOGIN, "fb-token");
        waitFor("sign-in", enter::isFinishing);
        assertFalse(SharedPreferencesUtil.getToken().isEmpty());
        assertEquals(EventsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void vkSignInSwapsItsTokenForASession() {
        EnterActivity enter = launch(EnterActivity.class);
        click(enter, R.id.enterVK);
        answer(enter, VK.ACTION_LOGIN, null);
        // A VK result without a token shows its own auth error, and a token then signs in as it
        // does for Facebook.
        assertEquals(enter.getString(R.string.toast_enter_vk_auth_error), lastToast());

        click(enter, R.id.enterVK);
        answer(enter, VK.ACTION_LOGIN, "vk-token");
        waitFor("sign-in", enter::isFinishing);
        assertFalse(SharedPreferencesUtil.getToken().isEmpty());
        assertEquals(EventsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void theLinksOpenTheScreenTheyName() {
        EnterActivity enter = launch(EnterActivity.class);
        click(enter, R.id.enterCreateAccount);
        assertEquals(CreateAccountActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Each link is tested on a freshly launched screen, so nextStarted reads only the intent
        // that link started.
        enter = launch(EnterActivity.class);
        click(enter, R.id.enterForgotPassword);
        assertEquals(ForgotPasswordActivity.class.getName(), nextStarted().getComponent().getClassName());

        CreateAccountActivity create = launch(CreateAccountActivity.class);
        click(create, R.id.createSignIn);
        assertEquals(EnterActivity.class.getName(), nextStarted().getComponent().getClassName());
        create = launch(CreateAccountActivity.class);
        click(create, R.id.createForgotPassword);
        assertEquals(ForgotPasswordActivity.class.getName(), nextStarted().getComponent().getClassName());

        ForgotPasswordActivity forgot = launch(ForgotPasswordActivity.class);
        click(forgot, R.id.forgotCreateAccount);
        assertEquals(CreateAccountActivity.class.getName(), nextStarted().getComponent().getClassName());
        forgot = launch(ForgotPasswordActivity.class);
        click(forgot, R.id.returnArrow);
        assertTrue(forgot.isFinishing());
        // The return arrow only finishes the reminder screen and starts nothing.
        assertNull(nextStarted());
    }
}
