/*
 * Exercises the dashboard, drawer, track, add-track and goal screens against the back end. Each
 * test signs up a new account through logIn, sometimes changes the stored preferences to force an
 * error path, opens a screen and waits for its asynchronous reply. It then checks the texts,
 * icons, toasts or the next screen.
 */
package com.jalvorio.an.actiontracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7 and 9 to 13: dashboard, drawer, last track, add track, goals, daily goal. */
public class MainScreensTest extends AppTestBase {

    /**
     * Returns the drawable resource that the ImageView currently shows, so a tier icon can be
     * compared by id.
     */
    static int iconOf(android.app.Activity screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void dashboardShowsTodaysTotalsAndOpensTheirDetails() throws Exception {
        addTrack(logIn("Ida"), 5000);
        DashboardActivity dashboard = open(DashboardActivity.class);
        waitFor(() -> text(dashboard, R.id.no_of_steps).equals("5000"));
        // 5000 steps at a 0.7 m stride and 70 kg, as logIn sets them, show 2.17 miles and 159.9
        // calories.
        assertEquals("2.17", text(dashboard, R.id.distance));
        assertEquals("159.9", text(dashboard, R.id.calories));

        dashboard.findViewById(R.id.calories_row).performClick();
        assertEquals("calories", nextScreen(DetailsActivity.class).getStringExtra("page"));
    }

    @Test
    public void aRefusedLoginOnTheDashboardLogsOut() throws Exception {
        logIn("Jon");
        // Overwrites the stored password so the dashboard's own login is refused by the back end.
        RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE)
            .edit().putString("pw", "changed elsewhere").commit();
        open(DashboardActivity.class);
        // A refused login clears the stored user, so the wait ends once the e-mail is empty.
        waitFor(() -> gm.getUserEmail().isEmpty());
        nextScreen(LoginOrSignUpActivity.class);
        assertEquals("Login Failure", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDataRequestThatFailsAfterLoginIsRetriedOnce() throws Exception {
        logIn("Kit");
        RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE)
            .edit().putString("uid", "0").commit();
        open(DashboardActivity.class);
        // A fixed number of idle rounds rather than waitFor, because the expected end state is a
        // count of dialogs, not a condition that turns true once.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One progress dialog for the first request and one for its single retry. A third would
        // mean repeated retries.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void drawerListsTheMainScreensAndChecksTheCurrentOne() throws Exception {
        logIn("Kay");
        TrackActivity track = open(TrackActivity.class);
        Menu menu = ((NavigationView) track.findViewById(R.id.navigation)).getMenu();
        // The drawer order that the menu must keep: dashboard, tracks, goals, friends, settings.
        int[] entries = {R.id.nav_dashboard, R.id.nav_tracks, R.id.nav_goals, R.id.nav_friends, R.id.nav_settings};
        for (int i = 0; i < entries.length; i++) {
            assertEquals(entries[i], menu.getItem(i).getItemId());
        }
        // On TrackActivity the tracks entry, at index 1, is the checked one.
        assertTrue(menu.getItem(1).isChecked());

        menu.performIdentifierAction(R.id.nav_tracks, 0);
        // Choosing the screen already shown starts nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        menu.performIdentifierAction(R.id.nav_friends, 0);
        nextScreen(FriendsActivity.class);
    }

    @Test
    public void lastTrackShowsItsFiguresAndPlusAddsOne() throws Exception {
        addTrack(logIn("Lou"), 5000);
        ActivityController<TrackActivity> screen = Robolectric.buildActivity(TrackActivity.class).setup();
        TrackActivity track = screen.get();
        waitFor(() -> text(track, R.id.no_of_steps).equals("5000"));
        assertEquals("2.17", text(track, R.id.distance));
        assertEquals("159.9", text(track, R.id.calories));
        // 159.9 calories fall in the lowest calorie tier.
        assertEquals(R.drawable.icon_calories_1000, iconOf(track, R.id.calories_icon));

        gm.setUnit("distance_unit", "km");
        // Pausing and resuming makes the screen show the current distance unit without being
        // rebuilt.
        screen.pause().resume();
        assertEquals("km", text(track, R.id.distance_units));
        gm.setUnit("distance_unit", "miles");
        screen.pause().resume();
        assertEquals("miles", text(track, R.id.distance_units));

        tapMenu(track, R.id.action_add);
        nextScreen(AddTrackActivity.class);
    }

    @Test
    public void aLostSessionSendsTheUserBackThroughTheDashboard() throws Exception {
        logIn("Mo");
        // An unknown session id makes the back end answer as if the session were lost.
        gm.setPHPSESSID("expired");
        TrackActivity track = open(TrackActivity.class);
        waitFor(track::isFinishing);
        Intent dashboard = nextScreen(DashboardActivity.class);
        // The dashboard is started with CLEAR_TASK, so the lost-session screen cannot be returned
        // to.
        assertTrue((dashboard.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void addTrackPreviewsTheFiguresAndSubmitsTheSteps() throws Exception {
        JSONObject account = logIn("Nia");
        AddTrackActivity add = open(AddTrackActivity.class);
        EditText steps = (EditText) add.findViewById(R.id.steps_input);
        // Empty input is refused with a toast and nothing is sent.
        steps.setText("");
        tapMenu(add, R.id.action_done);
        assertEquals("Not valid steps", ShadowToast.getTextOfLatestToast());

        steps.setText("5000");
        // The preview updates as the text changes, before anything is submitted.
        assertEquals("2.17", text(add, R.id.distance));
        assertEquals("159.9", text(add, R.id.calories));
        tapMenu(add, R.id.action_done);
        waitFor(add::isFinishing);
        // Reads the track back from the back end to prove that the steps really reached it.
        JSONObject last = lastTrack(account);
        assertEquals(5000, last.getJSONObject("track").getInt("steps"));
    }

    @Test
    public void theCalorieIconFollowsItsThreeTiers() throws Exception {
        logIn("Oz");
        AddTrackActivity add = open(AddTrackActivity.class);
        EditText steps = (EditText) add.findViewById(R.id.steps_input);
        // Scaled from 159.9 calories per 5000 steps, 31000, 32000 and 94000 steps give about 991,
        // 1023 and 3006 calories, just either side of the 1000 and 3000 tier edges.
        steps.setText("31000");
        assertEquals(R.drawable.icon_calories_1000, iconOf(add, R.id.calories_icon));
        steps.setText("32000");
        assertEquals(R.drawable.icon_calories_3000, iconOf(add, R.id.calories_icon));
        steps.setText("94000");
        assertEquals(R.drawable.icon_calories_3000up, iconOf(add, R.id.calories_icon));
    }

    @Test
    public void goalsShowTheDailyAndWeeklyIconsAndOpenTheGoal() throws Exception {
        JSONObject account = logIn("Pia");
        String session = account.getString("session_id");
        String uid = account.getJSONObject("user").getString("id");
        // An empty id_goal makes the back end create a new goal of 1000 steps.
        post(session, "action", "submit_goal", "uid", uid, "steps", "1000", "id_goal", "");
        // 7000 steps today pass the 1000 goal, so both goal icons become visible.
        addTrack(account, 7000);
        GoalActivity goals = open(GoalActivity.class);
        waitFor(() -> goals.findViewById(R.id.daily_goal_icon).getVisibility() == View.VISIBLE);
        assertEquals("1000", gm.getDailyGoal());
        assertEquals(View.VISIBLE, goals.findViewById(R.id.weekly_goal_icon).getVisibility());

        // Raising the goal to 8000 leaves the same 7000 steps short of it.
        post(session, "action", "submit_goal", "uid", uid, "steps", "8000", "id_goal", "");
        GoalActivity missed = open(GoalActivity.class);
        // Waits for both the refreshed goal and the hidden icon, so the check does not read the
        // earlier goal.
        waitFor(() -> gm.getDailyGoal().equals("8000")
            && missed.findViewById(R.id.daily_goal_icon).getVisibility() == View.INVISIBLE);
        assertEquals(View.INVISIBLE, missed.findViewById(R.id.weekly_goal_icon).getVisibility());

        missed.findViewById(R.id.daily_goal_row).performClick();
        nextScreen(AddGoalActivity.class);
    }

    @Test
    public void theDailyGoalIsShownAndSet() throws Exception {
        JSONObject account = logIn("Quy");
        String session = account.getString("session_id");
        String uid = account.getJSONObject("user").getString("id");
        post(session, "action", "submit_goal", "uid", uid, "steps", "2000", "id_goal", "");
        AddGoalActivity add = open(AddGoalActivity.class);
        EditText steps = (EditText) add.findViewById(R.id.steps_input);
        // The field is prefilled from the back end's current goal, 2000.
        waitFor(() -> steps.getText().toString().equals("2000"));

        // Zero is refused like empty input, with the same toast.
        steps.setText("0");
        tapMenu(add, R.id.action_start);
        assertEquals("Not valid steps", ShadowToast.getTextOfLatestToast());
        steps.setText("3000");
        tapMenu(add, R.id.action_start);
        waitFor(add::isFinishing);
        assertEquals("Goal is set", ShadowToast.getTextOfLatestToast());
        assertEquals("3000", gm.getDailyGoal());
        // The new goal is checked both in local storage and on the back end.
        assertEquals("3000", post(session, "action", "get_goal", "uid", uid).getString("steps"));
    }
}
