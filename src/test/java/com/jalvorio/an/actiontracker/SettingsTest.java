/*
 * Covers the friends ranking, settings, profile editing, unit choices, FAQ, reset and logout
 * against the back end. The friends test first creates other accounts with Facebook ids and
 * tracks. Each test then logs in a new user, drives the screen and checks the stored preferences,
 * the back end's data or the next screen.
 */
package com.jalvorio.an.actiontracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 16 to 22: friends ranking, settings, edit profile, units, FAQ, reset and log out. */
public class SettingsTest extends AppTestBase {

    /**
     * A second account with a Facebook id and a track of today, so it can appear in the user's
     * ranking.
     */
    static JSONObject friend(String name, String fbId, int steps) throws Exception {
        JSONObject account = newAccount(name);
        post(account.getString("session_id"), "action", "update_fb_id",
            "uid", account.getJSONObject("user").getString("id"), "fb_id", fbId);
        addTrack(account, steps);
        return account;
    }

    @Test
    public void friendsRankAroundTheUserWhoseRowIsHighlighted() throws Exception {
        friend("Uli", "fb-uli", 9000);
        friend("Vic", "fb-vic", 1000);
        addTrack(logIn("Wes"), 5000);
        // Asks the back end for the e-mails behind those Facebook ids. A comma in the stored list
        // shows that more than one e-mail has arrived.
        gm.getFdsEmail("fb-uli,fb-vic");
        waitFor(() -> gm.getFdsEmail().contains(","));

        FriendsActivity friends = open(FriendsActivity.class);
        ListView list = (ListView) friends.findViewById(R.id.friends_list);
        waitFor(() -> list.getAdapter() != null);
        // Rows are ordered by steps, highest first: 9000, 5000, 1000. The user's own 5000 lands in
        // the middle.
        String[] names = {"Uli", "Wes", "Vic"};
        String[] steps = {"9000", "5000", "1000"};
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.name)).getText().toString());
            assertEquals(steps[i], ((TextView) row.findViewById(R.id.no_of_steps)).getText().toString());
            int yellow = friends.getResources().getColor(R.color.yellow);
            // Only the user's own row, at index 1, has the yellow background.
            assertEquals(i == 1, ((ColorDrawable) row.getBackground()).getColor() == yellow);
        }
    }

    @Test
    public void settingsShowTheProfileAndOpenItsScreens() throws Exception {
        logIn("Xia");
        SettingsActivity settings = open(SettingsActivity.class);
        assertEquals("Xia", text(settings, R.id.name_tv));
        // The joined date is today, formatted day, full English month and year.
        assertEquals("Joined on " + new SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH).format(new Date()),
            text(settings, R.id.joined_date_tv));

        settings.findViewById(R.id.name_row).performClick();
        nextScreen(EditProfileActivity.class);
        settings.findViewById(R.id.unit_row).performClick();
        nextScreen(UnitSettingsActivity.class);
    }

    @Test
    public void theFaqRowOpensTheFaqPage() throws Exception {
        logIn("Yan");
        open(SettingsActivity.class).findViewById(R.id.faq_row).performClick();
        FAQActivity faq = open(FAQActivity.class, nextScreen(FAQActivity.class));
        // The FAQ page is loaded from the back end's address, not from bundled files.
        assertEquals(backend.getAddress() + "/faq/Series8_FAQ.html",
            shadowOf((WebView) faq.findViewById(R.id.faq_webview)).getLastLoadedUrl());
    }

    @Test
    public void anEditedEmailAndWeightInKgReachTheServerAndComeBackInLbs() throws Exception {
        logIn("Zed");
        gm.setUnit("weight_unit", "kg");
        EditProfileActivity edit = open(EditProfileActivity.class);
        EditText weight = (EditText) edit.findViewById(R.id.weight);
        // The 70 kg weight is shown as 70.0 in kg mode. A height of 170 cm is 66.9 in, which is
        // shown as 5 ft 7 in.
        assertEquals("70.0", weight.getText().toString());
        assertEquals("5", ((EditText) edit.findViewById(R.id.feet)).getText().toString());
        assertEquals("7", ((EditText) edit.findViewById(R.id.inch)).getText().toString());

        String email = "zed.new" + System.nanoTime() + "@example.com";
        ((EditText) edit.findViewById(R.id.email)).setText(email);
        weight.setText("80");
        tapMenu(edit, R.id.action_done);
        waitFor(edit::isFinishing);
        assertEquals(email, gm.getUserEmail());
        JSONObject stored = post("", "action", "login", "email", email, "password", "secret").getJSONObject("user");
        assertEquals(80.0, stored.getDouble("weight"), 1e-9);
        // On save the height goes back from 5 ft 7 in, that is 67 in × 2.54 = 170.18 cm, not the
        // original 170.
        assertEquals(170.18, stored.getDouble("height"), 1e-6);

        gm.setUnit("weight_unit", "lbs");
        EditProfileActivity again = open(EditProfileActivity.class);
        // The stored 80 kg shown in pounds is 80 / 0.453592 = 176.37.
        assertEquals("176.37", text(again, R.id.weight));
        assertEquals("lbs", text(again, R.id.weight_unit_symbol));
    }

    @Test
    public void editProfileRefusesAnEmptyName() throws Exception {
        logIn("Abe");
        EditProfileActivity edit = open(EditProfileActivity.class);
        EditText name = (EditText) edit.findViewById(R.id.name);
        name.setText("");
        tapMenu(edit, R.id.action_done);
        assertEquals("Name cannot be empty", name.getError().toString());
        // A refused save keeps the screen open so the user can correct the name.
        assertFalse(edit.isFinishing());
    }

    @Test
    public void chosenUnitsAreSavedAndTheDashboardFollowsThem() throws Exception {
        addTrack(logIn("Bea"), 5000);
        UnitSettingsActivity units = open(UnitSettingsActivity.class);
        // Miles is the checked option before any unit is chosen.
        assertTrue(((RadioButton) units.findViewById(R.id.radioMiles)).isChecked());
        ((RadioButton) units.findViewById(R.id.radioKM)).setChecked(true);
        ((RadioButton) units.findViewById(R.id.radioKG)).setChecked(true);
        tapMenu(units, R.id.action_done);
        assertTrue(units.isFinishing());
        assertEquals("kg", gm.getUnit("weight_unit"));

        ActivityController<DashboardActivity> screen = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity dashboard = screen.get();
        waitFor(() -> text(dashboard, R.id.no_of_steps).equals("5000"));
        // In km the dashboard shows two decimals, 3.50, while the details screen shows 3.5.
        assertEquals("3.50", text(dashboard, R.id.distance));
        assertEquals("km", text(dashboard, R.id.distance_units));

        gm.setUnit("distance_unit", "miles");
        // Resuming the dashboard refreshes the distance in the newly chosen unit.
        screen.pause().resume();
        waitFor(() -> text(dashboard, R.id.distance).equals("2.17"));
        assertEquals("miles", text(dashboard, R.id.distance_units));
    }

    @Test
    public void resetAsksFirstThenEmptiesTheTracksAndLogsOut() throws Exception {
        JSONObject account = logIn("Cal");
        addTrack(account, 5000);
        SettingsActivity settings = open(SettingsActivity.class);
        settings.findViewById(R.id.reset_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Reset only asks first. Nothing is deleted until the positive button is pressed.
        assertTrue(dialog.isShowing());

        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> gm.getUserID().isEmpty());
        nextScreen(LoginOrSignUpActivity.class);
        JSONObject last = lastTrack(account);
        // After the reset, get_track returns no "track" key at all for the account.
        assertFalse(last.has("track"));
    }

    @Test
    public void logOutClearsTheFourPreferenceFiles() throws Exception {
        logIn("Dan");
        gm.setFdsEmail("friend@example.com");
        open(SettingsActivity.class).findViewById(R.id.logout_btn).performClick();

        // Each of the four preference files must be empty after logout, including the friends'
        // e-mails written just above.
        for (String file : new String[] {"user_info", "user_loggedin", "fds_emails", "user_fb"}) {
            assertTrue(file, RuntimeEnvironment.getApplication().getSharedPreferences(file, Context.MODE_PRIVATE).getAll().isEmpty());
        }
        nextScreen(LoginOrSignUpActivity.class);
    }
}
