/*
 * Robolectric tests that walk the app's first screens: the splash routing, sign-up, log-in, the
 * terms link, the Facebook prompt with its friend sync, and the dashboard's daily reminder. Each
 * test drives a screen by filling fields and clicking buttons. It then waits for the server's
 * answer and checks the next screen, the latest toast, or the values stored on the device. The
 * logged-in flag in shared preferences is the state that the splash routing and several assertions
 * depend on.
 */
package com.jalvorio.an.actiontracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.net.URL;
import java.time.Duration;
import java.util.Calendar;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 6 and 8: launch, sign up, log in, terms, the Facebook prompt and friend sync, the reminder. */
public class StartTest extends AppTestBase {

    /**
     * The cast fails with ClassCastException if the id names a view that is not an EditText.
     */
    static void fill(LoginOrSignUpActivity screen, int id, String value) {
        ((EditText) screen.findViewById(id)).setText(value);
    }

    /**
     * Reads the private "user_loggedin" preferences; a missing "loggedin" key reads as false, so a
     * fresh install counts as logged out.
     */
    static boolean loggedIn() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("user_loggedin", Context.MODE_PRIVATE)
            .getBoolean("loggedin", false);
    }

    /**
     * Robolectric keeps the main looper paused, so idling it for three seconds runs whatever the
     * splash screen posted with a delay of up to that long.
     */
    static void passSplash() {
        open(SplashscreenActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void splashRoutesByLoginAndFacebookApproval() throws Exception {
        // The order matters: first logged out, then logged in, then logged in with the Facebook
        // approval cleared, and each state gives a different next screen.
        passSplash();
        nextScreen(LoginOrSignUpActivity.class);

        logIn("Ann");
        passSplash();
        nextScreen(DashboardActivity.class);
        assertEquals("Welcome back, Ann!", ShadowToast.getTextOfLatestToast());

        // An empty approval value makes the splash send a logged-in user to the Facebook prompt
        // instead of the dashboard.
        gm.setFbApprove("");
        passSplash();
        nextScreen(FacebookActivity.class);
    }

    /**
     * Leaves the form valid apart from the name and email: both passwords match, and the profile
     * is entered in imperial units (stride in inches, height in feet and inches, weight in
     * pounds).
     */
    LoginOrSignUpActivity signUpForm(String name, String email) {
        LoginOrSignUpActivity screen = open(LoginOrSignUpActivity.class);
        fill(screen, R.id.name, name);
        fill(screen, R.id.email, email);
        fill(screen, R.id.pw, "pw1");
        fill(screen, R.id.confirm_pw, "pw1");
        fill(screen, R.id.stride, "28");
        fill(screen, R.id.feet, "5");
        fill(screen, R.id.inch, "7");
        fill(screen, R.id.weight, "154");
        return screen;
    }

    @Test
    public void signUpKeepsTheProfileInMetricAndOpensTheFacebookPrompt() throws Exception {
        // The nanoTime suffix keeps the email from matching an account that is already registered,
        // which would get the "User already exists" refusal.
        String email = "bob" + System.nanoTime() + "@example.com";
        LoginOrSignUpActivity screen = signUpForm("Bob", email);
        screen.findViewById(R.id.sign_up_btn).performClick();
        // The screen finishes only after the server has answered, so the test polls instead of
        // asserting at once.
        waitFor(screen::isFinishing);

        nextScreen(FacebookActivity.class);
        assertTrue(loggedIn());
        assertEquals(email, gm.getUserEmail());
        // No gender is entered on the form, so this checks the value stored without one.
        assertEquals("0", gm.getUserGender());
        // 28 in × 0.0254 m/in = 0.7112 m.
        assertEquals(0.7112, Double.parseDouble(gm.getUserStride()), 1e-6);
        // 5 ft 7 in = 67 in, and 67 × 2.54 = 170.18 cm.
        assertEquals(170.18, Double.parseDouble(gm.getUserHeight()), 1e-6);
        // 154 lb × 0.453592 kg/lb = 69.853168 kg.
        assertEquals(69.853168, Double.parseDouble(gm.getUserWeight()), 1e-6);
        // The profile is stored in metric, but the display units stay imperial.
        assertEquals("miles", gm.getUnit("distance_unit"));
        assertFalse(gm.getPHPSESSID().isEmpty());
    }

    @Test
    public void signUpRefusesAnEmptyNameAndATakenEmail() throws Exception {
        // Reusing an existing account's email means the second click reaches the server's check
        // for a taken email.
        String email = newAccount("Cy").getJSONObject("user").getString("email");
        LoginOrSignUpActivity screen = signUpForm("", email);
        screen.findViewById(R.id.sign_up_btn).performClick();
        // An empty name is refused on the form itself, before any request is sent.
        assertEquals("Name cannot be empty", ((EditText) screen.findViewById(R.id.name)).getError().toString());

        fill(screen, R.id.name, "Cy");
        screen.findViewById(R.id.sign_up_btn).performClick();
        waitFor(() -> "User already exists".equals(ShadowToast.getTextOfLatestToast()));
        // A refused sign-up must not set the logged-in flag.
        assertFalse(loggedIn());
    }

    @Test
    public void logInKeepsTheAccountAndARefusedOneSaysSo() throws Exception {
        // The account made here logs in with the password "secret" further down.
        String email = newAccount("Dot").getJSONObject("user").getString("email");
        LoginOrSignUpActivity screen = open(LoginOrSignUpActivity.class);
        fill(screen, R.id.login_email, email);
        fill(screen, R.id.login_pw, "wrong");
        screen.findViewById(R.id.login_btn).performClick();
        // A wrong password shows "Login Failure" and leaves the flag unset.
        waitFor(() -> "Login Failure".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(loggedIn());

        fill(screen, R.id.login_pw, "secret");
        screen.findViewById(R.id.login_btn).performClick();
        waitFor(screen::isFinishing);
        nextScreen(FacebookActivity.class);
        assertTrue(loggedIn());
        assertEquals("Dot", gm.getUserName());
        assertEquals("secret", gm.getUserPW());
        assertEquals("lbs", gm.getUnit("weight_unit"));
    }

    @Test
    public void theTermsLinkOpensThePrivacyPage() throws Exception {
        LoginOrSignUpActivity screen = open(LoginOrSignUpActivity.class);
        TextView agreement = (TextView) screen.findViewById(R.id.agreement);
        Spanned text = (Spanned) agreement.getText();
        // Takes the first clickable span in the agreement text, which must be the one whose text
        // begins with "Terms".
        ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertTrue(text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString().startsWith("Terms"));

        link.onClick(agreement);
        PrivacyActivity privacy = open(PrivacyActivity.class, nextScreen(PrivacyActivity.class));
        String url = shadowOf((WebView) privacy.findViewById(R.id.faq_webview)).getLastLoadedUrl();
        assertEquals(backend.getAddress() + "/privacy/privacy.html", url);
        // Fetches the page from the test server; the "\\A" delimiter makes Scanner return the
        // whole stream as one token.
        assertTrue(new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next().contains("<html"));
    }

    @Test
    public void facebookNoGoesStraightToTheDashboard() throws Exception {
        logIn("Eli");
        // Clearing the approval makes the prompt behave as if the user had never answered it.
        gm.setFbApprove("");
        FacebookActivity prompt = open(FacebookActivity.class);
        prompt.findViewById(R.id.no_btn).performClick();

        // Answering no stores the string "false" rather than leaving the value empty.
        assertEquals("false", gm.getFbApprove());
        nextScreen(DashboardActivity.class);
        assertTrue(prompt.isFinishing());
    }

    @Test
    public void facebookYesSyncsTheFriendsThatTheServerKnows() throws Exception {
        JSONObject friend = newAccount("Eve");
        String friendId = friend.getJSONObject("user").getString("id");
        String friendEmail = friend.getJSONObject("user").getString("email");
        // Gives the friend the Facebook id "fb-eve" on the server, using the friend's own session.
        post(friend.getString("session_id"), "action", "update_fb_id", "uid", friendId, "fb_id", "fb-eve");
        String email = logIn("Fay").getJSONObject("user").getString("email");
        gm.setFbApprove("");
        System.setProperty("facebook.user_id", "fb-fay");
        // "fb-nobody" has no account on the server, so Eve is the only friend that should be
        // synced.
        System.setProperty("facebook.friend_ids", "fb-eve,fb-nobody");

        open(FacebookActivity.class).findViewById(R.id.yes_btn).performClick();
        assertEquals("true", gm.getFbApprove());
        // After the user answers yes, the splash screen runs the sync, so it is opened and idled
        // past its delay.
        open(SplashscreenActivity.class, nextScreen(SplashscreenActivity.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The sync finishes only after a server reply, so the test waits until a friend email has
        // been stored.
        waitFor(() -> !gm.getFdsEmail().isEmpty());

        nextScreen(DashboardActivity.class);
        assertEquals(friendEmail, gm.getFdsEmail());
        assertEquals("Eve", gm.getFdsName(friendEmail));
        // Asking from Eve's session proves that the yes path also registered "fb-fay" for Fay on
        // the server.
        JSONObject known = post(friend.getString("session_id"), "action", "get_emails", "uid", friendId, "fb_ids", "fb-fay");
        assertEquals(email, known.getJSONObject("fb-fay").getString("email"));
    }

    @Test
    public void facebookYesWithNoFriendsEmptiesTheList() throws Exception {
        logIn("Gil");
        gm.setFbApprove("true");
        // Seeds a stale friend so the test can show the sync overwrites it.
        gm.setFdsEmail("old@example.com");
        // Only the user id is set here, so the sync ends with an empty friend list, which replaces
        // the stale entry.
        System.setProperty("facebook.user_id", "fb-gil");

        passSplash();
        nextScreen(DashboardActivity.class);
        assertEquals("", gm.getFdsEmail());
    }

    @Test
    public void theDashboardsAlarmPostsTheDailyReminderAt23() throws Exception {
        logIn("Hal");
        open(DashboardActivity.class);
        Context app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager.ScheduledAlarm alarm =
            shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(23, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        // A repeat interval of INTERVAL_DAY means the reminder fires at 23:00 every day.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

        // Firing the alarm's PendingIntent and then idling the main looper lets its receiver post
        // the notification before the test reads notification id 1.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("Please input your track.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
