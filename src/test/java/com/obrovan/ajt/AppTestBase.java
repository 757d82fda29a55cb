package com.obrovan.ajt;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.obrovan.ajt.activity.BaseActivity;
import com.obrovan.ajt.helpers.AlefQuery;
import com.obrovan.ajt.helpers.App;
import com.obrovan.ajt.helpers.SharedPreferencesUtil;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import io.reactivex.plugins.RxJavaPlugins;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each test gets a fresh backend stand-in on 127.0.0.1 and the app pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String MAIL = "user@example.com";
    protected static final String PASS = "secret";

    protected BackendServer server;
    /** This test's Rx tasks not yet run: the requests of its loads and the answers they post to the main thread. */
    private final AtomicInteger pendingTasks = new AtomicInteger();

    @Before
    public void startBackend() throws Exception {
        RxJavaPlugins.setScheduleHandler(task -> {
            pendingTasks.incrementAndGet();
            return () -> {
                try {
                    task.run();
                } finally {
                    pendingTasks.decrementAndGet();
                }
            };
        });
        server = AppStart.startBackend();
        AlefQuery.getInstance().setAddress(server.address());
        AppStart.installProviders();
        App.isBannerShowed = true;
        BaseActivity.isFirstDrawerOpen = false;
    }

    /** Nothing a test starts may land in the next one: its loads, their answers and its images are waited for. */
    @After
    public void stopBackend() {
        waitFor("the loads and images the test started", () -> {
            // Picasso hands decoded images to the main thread in batches 200 ms apart
            boolean imagesPending = !imagesOnTheirWay().isEmpty();
            if (imagesPending) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            }
            return !imagesPending && pendingTasks.get() == 0;
        });
        server.stop();
    }

    /** Picasso's loads whose image has not reached its view yet, by view. */
    private static Map<?, ?> imagesOnTheirWay() {
        try {
            Field actions = Picasso.class.getDeclaredField("targetToAction");
            actions.setAccessible(true);
            return (Map<?, ?>) actions.get(Picasso.get());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the backend has had this many calls of func and their answers have landed. */
    protected void waitForCalls(String func, int count) {
        waitFor(func, () -> server.calls(func) >= count);
        waitForLoads();
    }

    /** Waits until every load started so far has ended and its answer has landed. */
    protected void waitForLoads() {
        waitFor("the loads started", () -> pendingTasks.get() == 0);
    }

    /** Points the app at a port of 127.0.0.1 where nothing listens, as when the network is gone. */
    protected static void cutTheNetwork() throws IOException {
        int port;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        AlefQuery.getInstance().setAddress("http://127.0.0.1:" + port);
    }

    /**
     * Points the app at a server on 127.0.0.1 that takes one request and never answers. The latch
     * counts down when the request arrives and again when the app drops its connection.
     */
    protected static CountDownLatch answerNothing() throws IOException {
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        CountDownLatch dropped = new CountDownLatch(2);
        Thread listener = new Thread(() -> {
            try (ServerSocket socket = silent; Socket request = socket.accept()) {
                dropped.countDown();
                while (request.getInputStream().read() != -1) {
                    // the request is read and left unanswered
                }
            } catch (IOException e) {
                // a reset connection is dropped too
            }
            dropped.countDown();
        });
        listener.setDaemon(true);
        listener.start();
        AlefQuery.getInstance().setAddress("http://127.0.0.1:" + silent.getLocalPort());
        return dropped;
    }

    /** Signs in through the backend as the seeded user and stores the session token. */
    protected String signIn() {
        JsonObject answer = AlefQuery.login(MAIL, PASS).blockingGet();
        String token = answer.get("token").getAsString();
        SharedPreferencesUtil.setToken(token);
        return token;
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    protected static <T extends Activity> T launch(Class<T> type) {
        return launch(type, null);
    }

    /** The next activity start the app asked for, or null. */
    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue("view not shown: " + activity.getResources().getResourceEntryName(id), view.isShown());
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
