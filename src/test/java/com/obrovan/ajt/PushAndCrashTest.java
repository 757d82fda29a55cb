/*
 * Drives the push-message service and the crash handler under Robolectric, and checks what they
 * leave behind in the notification manager, preferences, the test server and the app's private
 * files. Each test builds a fresh service through service() and reads notifications through the
 * shadow of the application's NotificationManager. The token test runs four phases in order, and
 * each phase depends on the session state the previous one left: signed out, signed in, an unknown
 * session and a cut network. The crash test replaces the default uncaught-exception handler and
 * puts the previous one back in a finally block, so later tests see the handler they expect.
 */
package com.obrovan.ajt;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.obrovan.ajt.activity.EnterActivity;
import com.obrovan.ajt.helpers.SharedPreferencesUtil;
import com.obrovan.ajt.services.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushAndCrashTest extends AppTestBase {

    /**
     * Builds the service through Robolectric's controller so that onCreate runs before the test
     * calls any callback; each call returns a new instance.
     */
    private static MyFirebaseMessagingService service() {
        return Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void aMessageWithABodyBecomesANotificationThatOpensSignIn() {
        // A message with an empty data map must post nothing; the single-entry map that follows
        // shows that a "body" key alone is enough to post.
        service().onMessageReceived(new RemoteMessage(Collections.emptyMap()));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

        service().onMessageReceived(new RemoteMessage(Collections.singletonMap("body", "Новое мероприятие")));
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        // The channel id is checked on the notification and also as a registered channel, so the
        // service must create the channel before it posts.
        assertEquals("com.obrovan.ajt", notification.getChannelId());
        assertNotNull(notifications().getNotificationChannel("com.obrovan.ajt"));
        // The message body becomes the notification title, not its content text.
        assertEquals("Новое мероприятие", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(R.drawable.ic_notification, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        // getSavedIntent reads back the intent inside the PendingIntent, so the tap target can be
        // checked without sending it.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(EnterActivity.class.getName(), opens.getComponent().getClassName());
        assertTrue(shadowOf((PendingIntent) notification.contentIntent).isActivityIntent());
    }

    @Test
    public void aNewTokenIsStoredAndSentWhileSignedIn() throws Exception {
        // Phase one: with no session, the token is only stored locally and the sent flag stays
        // false.
        service().onNewToken("push-a");
        assertEquals("push-a", SharedPreferencesUtil.getPushToken());
        assertFalse(SharedPreferencesUtil.isTokenSent());

        signIn();
        service().onNewToken("push-b");
        // The token is sent off the test thread, so the flag is polled instead of being read right
        // after onNewToken.
        waitFor("sent", SharedPreferencesUtil::isTokenSent);
        assertEquals("push-b", server.pushTokenOf(MAIL));

        // Phase three resets the flag and stores a session token the server does not know; the
        // server's refusal must clear the stored session and leave the flag false.
        SharedPreferencesUtil.writeTokenSent(false);
        SharedPreferencesUtil.setToken("unknown-session");
        service().onNewToken("push-c");
        waitFor("session cleared", () -> SharedPreferencesUtil.getToken().isEmpty());
        assertFalse(SharedPreferencesUtil.isTokenSent());

        String token = signIn();
        // Phase four: a network failure is handled differently from a refusal, so the session
        // token that signIn returned must survive.
        cutTheNetwork();
        service().onNewToken("push-d");
        waitForLoads();
        assertEquals("a lost connection keeps the session", token, SharedPreferencesUtil.getToken());
        assertFalse(SharedPreferencesUtil.isTokenSent());
    }

    @Test
    public void aCrashIsWrittenToStackTraceAndHandedOn() throws Exception {
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The recording handler is installed before the launch, so the handler the app installs
        // finds it as the one to hand the crash on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.set(error));
        try {
            EnterActivity enter = launch(EnterActivity.class);
            // Launching EnterActivity replaces the default handler, so the handler read here is
            // the app's.
            Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
            Exception crash = new IllegalStateException("outer", new IllegalArgumentException("inner"));
            // Calling the handler directly on the test thread reports a crash without killing a
            // thread, and the written trace therefore contains this test method's frame, which the
            // last assertion checks.
            installed.uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, handedOn.get());
            String report;
            // The report is read as UTF-8 from the activity's private file named stack.trace.
            try (FileInputStream in = enter.openFileInput("stack.trace")) {
                report = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            assertTrue(report.contains("java.lang.IllegalStateException: outer"));
            // The cause must be written as well as the outer exception.
            assertTrue(report.contains("java.lang.IllegalArgumentException: inner"));
            assertTrue(report.contains("PushAndCrashTest.aCrashIsWrittenToStackTraceAndHandedOn"));
        } finally {
            // Putting the previous handler back keeps the app's handler, which chains to the
            // recorder, out of later tests.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
