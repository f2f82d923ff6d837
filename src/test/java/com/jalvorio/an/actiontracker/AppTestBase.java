package com.jalvorio.an.actiontracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.jalvorio.an.actiontracker.util.GlobalMethod;

import backend.StandInBackend;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.LocalDate;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** Runs the app's screens under Robolectric against the stand-in back end, started once. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static StandInBackend backend;
    static int users;

    GlobalMethod gm;

    @Before
    public void startBackend() throws Exception {
        if (backend == null) {
            backend = StandInBackend.start(0);
        }
        System.setProperty("actiontracker.server", backend.getAddress());
        System.clearProperty("facebook.user_id");
        System.clearProperty("facebook.friend_ids");
        gm = new GlobalMethod(RuntimeEnvironment.getApplication());
    }

    /** Lets the back end's replies reach the main thread until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("the app did not get there in time");
    }

    /** Posts an action to the back end as the app does, under the given session. */
    static JSONObject post(String session, String... fields) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.getAddress() + "/index.php").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("PHPSESSID", session);
        connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
        return new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }

    /** A new account on the back end: 70 kg, 0.7 m stride, 170 cm, password "secret". */
    static JSONObject newAccount(String name) throws Exception {
        String email = name.toLowerCase() + (++users) + "." + System.nanoTime() + "@example.com";
        return post("", "action", "sign_up", "email", email, "password", "secret", "name", name,
            "gender", "0", "stride", "0.7", "height", "170", "weight", "70");
    }

    /** Signs a new account up and keeps it as the app's logged-in user, Facebook declined. */
    JSONObject logIn(String name) throws Exception {
        JSONObject reply = newAccount(name);
        gm.storeUser(reply, "secret");
        gm.setFbApprove("false");
        return reply;
    }

    /** Adds a track of today for the account that a sign-up or login reply holds. */
    static void addTrack(JSONObject account, int steps) throws Exception {
        addTrack(account, steps, LocalDate.now());
    }

    static void addTrack(JSONObject account, int steps, LocalDate day) throws Exception {
        JSONObject user = account.getJSONObject("user");
        post(account.getString("session_id"), "action", "submit_track", "uid", user.getString("id"),
            "steps", Integer.toString(steps), "weight", user.getString("weight"), "stride", user.getString("stride"),
            "date", day.toString());
    }

    /** The back end's reply to get_track for that account. */
    static JSONObject lastTrack(JSONObject account) throws Exception {
        return post(account.getString("session_id"), "action", "get_track", "uid", account.getJSONObject("user").getString("id"));
    }

    static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The intent of the next screen that the app started, which must be the given one. */
    static Intent nextScreen(Class<? extends Activity> screen) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), next == null ? null : next.getComponent().getClassName());
        return next;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void tapMenu(Activity activity, int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
    }
}
