/*
 * Shows the user's goal screen, with a toolbar that opens a navigation drawer, a daily-goal row
 * that opens AddGoalActivity, and two icons that mark whether the daily and weekly goals are met.
 * Each time the activity resumes it runs a chain of three POST requests to gm.getURL(): the daily
 * goal, then the weekly goal flag, then today's step total. Each request is started only from the
 * previous one's success handler. Results are stored through GlobalMethod, and the step check
 * reads back the daily goal saved by the first request. One progress dialog, opened when the chain
 * starts, is shared by all handlers and cancelled when a step finishes or fails.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.jalvorio.an.actiontracker.util.GlobalMethod;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class GoalActivity extends AppCompatActivity {

    /**
     * Helper for HTTP clients, the user id, stored goals, the drawer listener and re-login;
     * created first in onCreate because everything below uses it.
     */
    GlobalMethod gm;
    SharedPreferences user_info;
    SharedPreferences user_loggedin;
    /**
     * Shared by the three request handlers: set in getDailyGoal's onStart and cancelled by later
     * handlers, so it stays visible across the whole chain.
     */
    ProgressDialog mProgressDialog;

    NavigationView mNavigationView;
    private DrawerLayout mDrawerLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        gm = new GlobalMethod(this);

        user_info = getSharedPreferences("user_info", MODE_PRIVATE);
        user_loggedin = getSharedPreferences("user_loggedin", MODE_PRIVATE);

        setContentView(R.layout.activity_goals);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.icon_top_settings);

        getSupportActionBar().setTitle(null);

        mNavigationView = (NavigationView) findViewById(R.id.navigation);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer's item clicks are handled by GlobalMethod, which is given this activity and
        // the drawer layout.
        mNavigationView.setNavigationItemSelectedListener(gm.setOnNavItemSelectedListener(this, mDrawerLayout));

        RelativeLayout daily_goal_row = (RelativeLayout) findViewById(R.id.daily_goal_row);

        // After the user edits the goal and returns, onResume runs again and refreshes both icons.
        daily_goal_row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent addGoal = new Intent(GoalActivity.this, AddGoalActivity.class);
                startActivity(addGoal);
            }
        });

    }

    @Override public void onResume(){
        super.onResume();
        // Marks the third drawer entry (index 2) as the current screen every time the activity
        // comes to the front, then reloads the goal data.
        mNavigationView.getMenu().getItem(2).setChecked(true);
        getDailyGoal();
    }

    public void getDailyGoal(){
        AsyncHttpClient client = gm.createAsyncHttpClient();

        RequestParams params = new RequestParams();
        params.put("action", "get_goal");
        params.put("uid", gm.getUserID());

        // The server selects the operation from the "action" parameter; "uid" ties the request to
        // the logged-in user.
        client.post(gm.getURL(), params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                // called before request is started
                mProgressDialog = gm.initAndShow(GoalActivity.this, mProgressDialog);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // called when response HTTP status is "200 OK"
                String s = new String(response);
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // Any "result" other than "y" is treated as a session problem and sends the
                    // user to re-login instead of continuing the chain.
                    if (jsonObject.getString("result").equals("y")) {

                        // An empty "steps" value leaves the previously stored daily goal
                        // unchanged, and getStepsDistanceCalories later compares against that
                        // stored value.
                        if(!jsonObject.getString("steps").isEmpty()) {
                            gm.setDailyGoal(jsonObject.getString("steps"));

                        }
                        // Chained here so the weekly request starts only after the daily goal has
                        // been stored.
                        getWeeklyGoal();
                    }
                    else {
                        gm.relogin(GoalActivity.this);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed response ends the chain, so the dialog is closed here instead of
                    // by the next request.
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

    public void getWeeklyGoal(){
        AsyncHttpClient client = gm.createAsyncHttpClient();

        RequestParams params = new RequestParams();
        // Returns a "weekly_goal_bool" string, which is both stored and used to set the weekly
        // icon.
        params.put("action", "get_weekly_goal_bool");
        params.put("uid", gm.getUserID());


        client.post(gm.getURL(), params, new AsyncHttpResponseHandler() {

            // No dialog is shown here, because the one opened by getDailyGoal is still showing.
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
                        gm.setWeeklyGoal(jsonObject.getString("weekly_goal_bool"));


                        ImageView weekly_goal_icon = (ImageView) findViewById(R.id.weekly_goal_icon);

                        // Only the exact string "true" shows the icon; any other value, including
                        // "1", hides it.
                        if(jsonObject.getString("weekly_goal_bool").equals("true")){

                            weekly_goal_icon.setVisibility(View.VISIBLE);
                        }
                        else{
                            // INVISIBLE rather than GONE keeps the icon's space in the row, so the
                            // layout does not shift.
                            weekly_goal_icon.setVisibility(View.INVISIBLE);
                        }


                        // The step request is started before the dialog is cancelled just below;
                        // its own handler cancels the dialog again when it finishes.
                        getStepsDistanceCalories();

                    }
                    else {
                        gm.relogin(GoalActivity.this);

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mProgressDialog.cancel();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                mProgressDialog.cancel();
            }

        });
    }

    public void getStepsDistanceCalories(){

        AsyncHttpClient client = gm.createAsyncHttpClient();

        RequestParams params = new RequestParams();
        params.put("action", "get_steps_distances_calories");
        params.put("uid", gm.getUserID());

        // Today's date in the device's default time zone; using it as both from_date and to_date
        // limits the query to a single day.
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


                        // The server returns an array; only its first element's "total_steps" is
                        // used, and an empty array means no activity today, so the icon is hidden.
                        if(stepsArr.length() > 0){

                            JSONObject totalStepsObj = stepsArr.getJSONObject(0);


                            ImageView daily_goal_icon = (ImageView) findViewById(R.id.daily_goal_icon);

                            // Shows the daily icon only when a non-zero goal is set and reached,
                            // e.g. 8000 steps against a goal of 6000 shows it, and a goal of "0"
                            // always hides it. A non-numeric value raises NumberFormatException,
                            // which is caught below.
                            if( Integer.parseInt(totalStepsObj.getString("total_steps")) >= Integer.parseInt(gm.getDailyGoal()) && Integer.parseInt(gm.getDailyGoal()) != 0){
                                daily_goal_icon.setVisibility(View.VISIBLE);
                            }
                            else{
                                daily_goal_icon.setVisibility(View.INVISIBLE);
                            }

                        }
                        else{
                            ImageView daily_goal_icon = (ImageView) findViewById(R.id.daily_goal_icon);
                            daily_goal_icon.setVisibility(View.INVISIBLE);

                        }
                    }
                    else {
                        gm.relogin(GoalActivity.this);


                    }

                } catch (JSONException | NumberFormatException e) {
                    // On a parse error the icon keeps whatever visibility it had before.
                    e.printStackTrace();
                }
                mProgressDialog.cancel();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                mProgressDialog.cancel();
            }

        });
    }


    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's navigation icon reports itself as android.R.id.home; it opens the
            // drawer from the start edge.
            case android.R.id.home:
                mDrawerLayout.openDrawer(GravityCompat.START);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
