/*
 * Shared setup and helpers for Robolectric tests that drive real screens against a local
 * ClubBackend over HTTP. @Before starts the backend, points Globals at its address and resets the
 * app's static flags, and @After stops it. Screens are created through start, which also checks
 * that onStart and onResume each ran once. Results are read back as text by walking views and
 * adapters. loopj answers come back through the main looper, so the wait helpers alternate idling
 * that looper with real sleeps that give the server and client threads time.
 */
package de.drabero.knz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.lukasz.knz.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.drabero.knz.backend.ClubBackend;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app under Robolectric against the backend stand-in: a fresh backend (fresh seed) for each
 * test, Globals pointed at it through its setters, and the app's shared state as a new install has it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Credentials of the seed member that the backend accepts; loginAsMember types them into the
     * login screen.
     */
    static final String MEMBER_EMAIL = "thomas.berger@knz-club.example";
    static final String MEMBER_PASSWORD = "Helau2027";

    /**
     * Globals is a process-wide singleton, so this is the same object the app code under test
     * reads.
     */
    protected final Globals g = Globals.getInstance();
    protected ClubBackend backend;
    /** What Activity.onStart and onResume told the application of each screen. */
    private static final Map<Activity, String> heard = new WeakHashMap<>();

    @Before
    public void startBackend() {
        // Built from the app's own API key and password salts, so the key and hashed passwords the
        // app sends match what the backend checks.
        backend = new ClubBackend(g.getAPIKey(), g.getPasswordSaltBefore(), g.getPasswordSaltAfter());
        backend.start();
        pointAt(backend.baseUrl());
        // Static flags live as long as the test JVM; nulling them gives each test the state of a
        // fresh install, whatever order the tests run in.
        g.setIsLoggedIn(false);
        g.setUserID(null);
        g.setSession("");
        Globals.setAppIsLocked(null);
        Globals.setLockScreenPresent(null);
        Globals.setAppWasInBackground(null);
        Globals.setTouchAccessGranted(null);
        Globals.setLastActivity(null);
        Globals.setGoToViewDirect(null);
        // Registered on each test's application; the listener appends to heard so start can check
        // the order and count of the callbacks.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // merge appends: a screen started and resumed once reads "started resumed ", and a
            // second resume adds another "resumed ".
            public void onActivityStarted(Activity a) { heard.merge(a, "started ", String::concat); }
            public void onActivityResumed(Activity a) { heard.merge(a, "resumed ", String::concat); }
            public void onActivityCreated(Activity a, Bundle state) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle state) { }
            public void onActivityDestroyed(Activity a) { }
        });
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** The setting that points the app at this machine's backend. */
    static void pointAt(String base) {
        Globals g = Globals.getInstance();
        // Each endpoint is base plus a fixed path, so base needs its trailing slash: base "B/"
        // gives "B/api/1.0/get.php".
        g.setBaseURL(base);
        g.setAPIURL(base + "api/1.0/get.php");
        g.setAPILoginURL(base + "api/1.0/login.php");
        g.setPublicAPIURL(base + "api/1.0/public.php");
        Globals.setAPIAnalyticsURL(base + "api/1.0/analytics.php");
        Globals.setAPIBaseURL(base + "api/1.0/");
        Globals.setSiteURL(base);
    }

    /** Points the app at addresses where the backend answers every request with an HTTP error. */
    void failRequests() {
        // Prefixing "gone/" moves every endpoint under a path the backend does not serve.
        pointAt(backend.baseUrl() + "gone/");
    }

    /**
     * Pulls the shown list down to refresh while every request fails, taps the row while the reload
     * runs, and waits until the spinner stopped; returns what the tap opened.
     */
    Intent tapRowWhileARefreshFails(Activity screen, int listId, String row) throws ReflectiveOperationException {
        failRequests();
        SwipeRefreshLayout spinner = screen.findViewById(R.id.swipeContainer);
        // mListener is SwipeRefreshLayout's private field holding the listener the screen set;
        // calling it runs the screen's own refresh code without simulating a drag.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Done first, as the layout does for a real pull, so the spinner stays on until the
        // screen's onFinish clears it.
        spinner.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(spinner)).onRefresh();
        // Tapped before the looper runs, so the failed answer has not arrived and the list still
        // holds the previous load.
        tapRow(screen.findViewById(listId), row);
        waitUntil(() -> !spinner.isRefreshing());
        return shadowOf(screen).getNextStartedActivity();
    }

    /**
     * Holds the backend's answers to the requests whose query matches the pattern until the returned
     * latch is counted down (ten seconds at most), as a slow network would.
     */
    CountDownLatch holdAnswers(String queryPattern) throws ReflectiveOperationException {
        CountDownLatch release = new CountDownLatch(1);
        // The backend's private HttpServer and dispatcher are reached by reflection. HttpServer
        // routes each request to the context with the longest matching path prefix, so requests
        // under /api/ reach this wrapper.
        Field server = ClubBackend.class.getDeclaredField("server");
        Method handle = ClubBackend.class.getDeclaredMethod("handle", HttpExchange.class);
        server.setAccessible(true);
        handle.setAccessible(true);
        ((HttpServer) server.get(backend)).createContext("/api/", exchange -> {
            try {
                String query = exchange.getRequestURI().getRawQuery();
                // Waits on the server's handler thread, so the app's request stays open; after ten
                // seconds await gives up and the answer goes out anyway.
                if (query != null && query.matches(queryPattern)) release.await(10, TimeUnit.SECONDS);
                handle.invoke(backend, exchange);
            } catch (ReflectiveOperationException | InterruptedException e) {
                // HttpHandler.handle may throw only IOException, so reflection and interrupt
                // failures are wrapped in one.
                throw new IOException(e);
            }
        });
        return release;
    }

    /** Lets the main looper run for half a second, long enough for the backend's answers to arrive. */
    static void settle() {
        // Each pass moves the looper's clock 50 ms and sleeps 50 ms of real time; ten passes give
        // half a second of each.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(50); } catch (InterruptedException ignore) { }
        }
    }

    /** Lets the main looper run (loopj answers arrive through it) until the condition holds. */
    static void waitUntil(BooleanSupplier condition) {
        // At most 300 passes, about 3 s of real sleep and 15 s of looper time, so a single wait
        // cannot reach ActivityLock's three-minute countdown.
        for (int i = 0; i < 300; i++) {
            if (condition.getAsBoolean()) return;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(10); } catch (InterruptedException ignore) { }
        }
        // Checked once more after the last idle, so a condition met on the final pass still
        // passes.
        if (!condition.getAsBoolean()) fail("the screen did not get there");
    }

    /** Waits until the screen shows the text, and returns all it shows. */
    static String waitForText(Activity activity, String text) {
        waitUntil(() -> shows(activity).contains(text));
        return shows(activity);
    }

    /** Logs the seed member in through the app's own login screen. */
    static void loginAsMember() {
        ProfilLoginActivity login = start(ProfilLoginActivity.class);
        ((EditText) login.findViewById(R.id.textEmail)).setText(MEMBER_EMAIL);
        ((EditText) login.findViewById(R.id.textPassword)).setText(MEMBER_PASSWORD);
        login.findViewById(R.id.buttonLogin).performClick();
        // Only the logged-in flag is awaited; any screen the login starts stays queued for next to
        // follow.
        waitUntil(() -> Boolean.TRUE.equals(Globals.getInstance().getIsLoggedIn()));
    }

    /** A cold start: Globals as a new process has them, LoadingActivity run until it moves on. */
    static LoadingActivity coldStart(Intent intent) {
        // Resets the login state as a new process would have it; the lock flags were already
        // nulled by startBackend.
        Globals g = Globals.getInstance();
        g.setIsLoggedIn(false);
        g.setUserID(null);
        g.setSession("");
        g.setRegisterID(null);
        LoadingActivity splash = start(LoadingActivity.class, intent);
        // isFinishing turns true once LoadingActivity calls finish.
        waitUntil(splash::isFinishing);
        return splash;
    }

    static LoadingActivity coldStart() {
        return coldStart(new Intent(RuntimeEnvironment.getApplication(), LoadingActivity.class));
    }

    /** Empties one of the backend's seed lists (the ClubData field of that name), for the answers it gives then. */
    void emptyBackendList(String name) throws ReflectiveOperationException {
        Field dataField = ClubBackend.class.getDeclaredField("data");
        dataField.setAccessible(true);
        Object data = dataField.get(backend);
        // name must be a field of the backend's data object that holds a JSONArray, or reflection
        // throws here or the cast below fails.
        Field listField = data.getClass().getDeclaredField(name);
        listField.setAccessible(true);
        JSONArray list = (JSONArray) listField.get(data);
        // Removing from the front until empty keeps the same JSONArray instance that the backend
        // refers to, and holds data's lock while the list shrinks.
        synchronized (data) {
            while (list.length() > 0) list.remove(0);
        }
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup runs create, start, postCreate, resume and visible, all on the calling thread.
        T screen = Robolectric.buildActivity(cls, intent).setup().get();
        // Any other onStart or onResume count during setup makes the text differ and fails the
        // test.
        assertEquals("onStart and onResume of " + cls.getSimpleName() + " each run through once",
                "started resumed ", heard.get(screen));
        return screen;
    }

    static <T extends Activity> T start(Class<T> cls) {
        return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /** Follows the app to the next screen it started from this one. */
    static Activity next(Activity from) {
        // getNextStartedActivity removes the intent it returns, so each call follows a different
        // start.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was started", intent);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return start(cls, intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The position of the first row of the list that shows the text, drawn through the list's own adapter. */
    static int rowShowing(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            StringBuilder out = new StringBuilder();
            // Each row is drawn anew without a convertView, so the check sees exactly what the
            // adapter produces for that position.
            collect(list.getAdapter().getView(i, null, list), out);
            if (out.toString().contains(text)) return i;
        }
        throw new AssertionError("no row shows " + text);
    }

    /** Taps the first row of the list that shows the text, as a finger on the row would. */
    static void tapRow(ListView list, String text) {
        int position = rowShowing(list, text);
        // performItemClick calls the list's OnItemClickListener with the freshly drawn row, its
        // position and its id, with no layout or touch events.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    /** Every text the screen shows, list rows included (drawn through the lists' own adapters). */
    static String shows(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Invisible and gone views are skipped together with everything inside them.
        if (view.getVisibility() != View.VISIBLE) return;
        // EditText is a TextView, so typed text counts as shown.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        // Lists are read through their adapters rather than their child views, so rows scrolled
        // out of sight are included.
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            Adapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                collect(adapter.getView(i, null, list), out);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
