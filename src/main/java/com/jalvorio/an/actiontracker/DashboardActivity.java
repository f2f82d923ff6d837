/*
 * Home screen that shows today's totals for steps, distance and calories, and opens a details page
 * for each. Every onResume resets retried and logs in with the stored email and password. A
 * successful login stores the returned session id and then requests today's totals; a refused
 * login logs out to the login screen. A refused totals request logs in again once, guarded by
 * retried, so the login-then-fetch cycle runs at most twice per resume. mProgressDialog is shared
 * between the two requests: login's onStart shows it, and the totals reply, a failed request or a
 * parse error in the login reply cancels it.
 */
package com.jalvorio.an.actiontracker;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.jalvorio.an.actiontracker.util.GlobalMethod;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class DashboardActivity extends AppCompatActivity {
    GlobalMethod gm;
    NavigationView mNavigationView;
    private DrawerLayout mDrawerLayout;
    SharedPreferences user_info, user_loggedin;
    /**
     * Shared by login and getStepsDistanceCalories. The totals request does not show its own
     * dialog; it only cancels the one login opened.
     */
    ProgressDialog mProgressDialog;
    // A data request refused right after a login logs in again only once per resume.
    boolean retried;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gm = new GlobalMethod(this);

        user_info = getSharedPreferences("user_info", MODE_PRIVATE);
        user_loggedin = getSharedPreferences("user_loggedin", MODE_PRIVATE);

        setContentView(R.layout.activity_dashboard);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The navigation icon opens the drawer: onOptionsItemSelected handles android.R.id.home by
        // opening it from the start edge.
        toolbar.setNavigationIcon(R.drawable.icon_top_settings);
        getSupportActionBar().setTitle(null);

        mNavigationView = (NavigationView) findViewById(R.id.navigation);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Drawer item handling is built by GlobalMethod from this activity and the drawer layout.
        mNavigationView.setNavigationItemSelectedListener(gm.setOnNavItemSelectedListener(this, mDrawerLayout));


        // Same unit rule as onResume in AddTrackActivity: anything other than "miles" shows the km
        // label.
        if (!gm.getUnit("distance_unit").equals("miles")) {
            TextView distance_units = (TextView) findViewById(R.id.distance_units);
            distance_units.setText(getResources().getString(R.string.km_unit));
        }

        // Each of the three rows opens DetailsActivity with a "page" extra of "steps", "distances"
        // or "calories".
        RelativeLayout steps_row = (RelativeLayout) findViewById(R.id.steps_row);
        steps_row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent details = new Intent(DashboardActivity.this, DetailsActivity.class);
                details.putExtra("page", "steps");
                startActivity(details);
            }
        });

        RelativeLayout distance_row = (RelativeLayout) findViewById(R.id.distance_row);
        distance_row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent details = new Intent(DashboardActivity.this, DetailsActivity.class);
                details.putExtra("page", "distances");
                startActivity(details);
            }
        });

        RelativeLayout calories_row = (RelativeLayout) findViewById(R.id.calories_row);
        calories_row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent details = new Intent(DashboardActivity.this, DetailsActivity.class);
                details.putExtra("page", "calories");
                startActivity(details);
            }
        });

        // Runs on every onCreate, so each new instance of this screen passes the reminder to
        // scheduleNotification again.
        gm.scheduleNotification(this, gm.getNotification(this, "Please input your track."));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Marks the first drawer item as selected each time this screen returns.
        mNavigationView.getMenu().getItem(0).setChecked(true);

        // Reset before the login so that each resume allows exactly one re-login for a refused
        // totals request.
        retried = false;
        login("login", gm.getUserEmail(), gm.getUserPW());
    }

    /**
     * The action is sent as the request's "action" value. Every call in this activity passes
     * "login".
     */
    public void login(final String action,final String email,final String pwd) {
        AsyncHttpClient client = gm.createAsyncHttpClient();

        RequestParams params = new RequestParams();
        params.put("action", action);
        params.put("email", email);
        params.put("password", pwd);

        client.post(gm.getURL(), params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                // called before request is started
                mProgressDialog = gm.initAndShow(DashboardActivity.this, mProgressDialog);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // called when response HTTP status is "200 OK"
                String s = new String(response);
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.getString("result").equals("y")) {
                        // The session id is saved before the totals request is started, so that
                        // request runs after it.
                        gm.setPHPSESSID(jsonObject.getString("session_id"));
                        getStepsDistanceCalories();
                    } else {
                        // A refused login clears the stored account data and returns to the login
                        // screen through logout.
                        logout();
                        Toast.makeText(getApplicationContext(), "Login Failure", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // The dialog is cancelled here because a parse error means the totals request,
                    // which would otherwise cancel it, is never made.
                    mProgressDialog.cancel();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                mProgressDialog.cancel();
            }
        });
    }

    public void getStepsDistanceCalories() {
        AsyncHttpClient client = gm.createAsyncHttpClient();

        RequestParams params = new RequestParams();
        params.put("action", "get_steps_distances_calories");
        params.put("uid", gm.getUserID());
        // Both dates are today's date in the device's default time zone, formatted as yyyy-MM-dd,
        // so the server is asked for a one-day range.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String currentDate = sdf.format(new Date());
        params.put("from_date", currentDate);
        params.put("to_date", currentDate);

        client.post(gm.getURL(), params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                // called before request is started
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // called when response HTTP status is "200 OK"
                String s = new String(response);
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.getString("result").equals("y")) {
                        JSONArray stepsArr = jsonObject.getJSONArray("steps");
                        JSONArray distancesArr = jsonObject.getJSONArray("distances");
                        JSONArray caloriesArr = jsonObject.getJSONArray("calories");
                        // Only the first element of each array is read. An empty array leaves that
                        // label as it was.
                        if (stepsArr.length() > 0) {
                            JSONObject totalStepsObj = stepsArr.getJSONObject(0);
                            TextView no_of_steps = (TextView) findViewById(R.id.no_of_steps);
                            no_of_steps.setText(totalStepsObj.getString("total_steps"));
                        }
                        if (distancesArr.length() > 0) {
                            JSONObject totalDistancesObj = distancesArr.getJSONObject(0);
                            TextView distance = (TextView) findViewById(R.id.distance);
                            TextView distance_units = (TextView) findViewById(R.id.distance_units);
                            if(gm.getUnit("distance_unit").equals("miles")) {
                                // The server's total_distances is multiplied by 1000 before
                                // milesMeter is called with "from". For example, "2.5" is passed
                                // as "2500.0". The result is rounded to 2 places and shown with
                                // the "0.00" pattern.
                                double totalDistances = Double.parseDouble(gm.milesMeter("from", Double.toString(Double.parseDouble(totalDistancesObj.getString("total_distances"))*1000)));
                                distance.setText(gm.convertToSpecificDP(gm.round(totalDistances, 2), "0.00"));
                                distance_units.setText(getResources().getString(R.string.miles_unit));
                            } else {
                                distance_units.setText(getResources().getString(R.string.km_unit));
                                // The km path shows total_distances as received, rounded to 2
                                // places and formatted with the "0.00" pattern.
                                distance.setText(gm.convertToSpecificDP(gm.round(Double.parseDouble(totalDistancesObj.getString("total_distances")), 2), "0.00"));
                            }
                        }
                        if (caloriesArr.length() > 0) {
                            JSONObject totalCaloriesObj = caloriesArr.getJSONObject(0);
                            TextView calories = (TextView) findViewById(R.id.calories);
                            double totalCalories = Double.parseDouble(totalCaloriesObj.getString("total_calories"));
                            DecimalFormat df = new DecimalFormat("0.0");
                            // RoundingMode.DOWN makes the "0.0" pattern cut off extra decimals
                            // instead of rounding them. For example, 123.47 prints as "123.4", not
                            // "123.5".
                            df.setRoundingMode(RoundingMode.DOWN);
                            String output = df.format(gm.round(totalCalories, 2));
                            calories.setText(output);
                        }
                    } else if (!retried) {
                        retried = true;
                        login("login", gm.getUserEmail(), gm.getUserPW());
                    }
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }
                // Runs after every parsed or unparsed reply, including the retry branch.
                mProgressDialog.cancel();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                mProgressDialog.cancel();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                mDrawerLayout.openDrawer(GravityCompat.START);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Clears four preference files, then signs out of Facebook and starts the login screen.
     */
    public void logout() {
        user_info.edit().clear().commit();
        user_loggedin.edit().clear().commit();

        SharedPreferences fds_emails = getSharedPreferences("fds_emails", MODE_PRIVATE);
        fds_emails.edit().clear().commit();

        SharedPreferences user_fb = getSharedPreferences("user_fb", MODE_PRIVATE);
        user_fb.edit().clear().commit();

        // The Facebook SDK is initialized before LoginManager is used.
        FacebookSdk.sdkInitialize(this);
        LoginManager.getInstance().logOut();

        Intent loginOrSignUp = new Intent(this, LoginOrSignUpActivity.class);
        // CLEAR_TASK with NEW_TASK removes this activity and the rest of the task, so Back cannot
        // return to the dashboard after logout.
        loginOrSignUp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(loginOrSignUp);
    }
}
