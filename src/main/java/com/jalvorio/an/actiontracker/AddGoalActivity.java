/*
 * Lets the user view and set a daily step goal kept on the server. Each onResume calls
 * getDailyGoal, which posts "get_goal". If the reply has an existing steps value, the reply's
 * id_goal is stored and the steps fill the field. If steps is empty, the field and its row are
 * wired to clear and show the keyboard. The Start menu item checks the field and calls submitGoal,
 * which posts "submit_goal" with the stored id_goal and closes the screen on result "y". id_goal
 * is the only state the two requests share, so a submit sends whatever the last get_goal reply
 * left there.
 */
package com.jalvorio.an.actiontracker;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.jalvorio.an.actiontracker.util.GlobalMethod;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class AddGoalActivity extends AppCompatActivity {
    GlobalMethod gm;
    SharedPreferences user_info, user_loggedin;

    /**
     * Goal id from the last get_goal reply. It is assigned only when that reply has a non-empty
     * steps value, so it stays unset when no goal exists yet.
     */
    String id_goal;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gm = new GlobalMethod(this);

        user_info = getSharedPreferences("user_info", MODE_PRIVATE);
        user_loggedin = getSharedPreferences("user_loggedin", MODE_PRIVATE);

        setContentView(R.layout.activity_addgoal);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title is cleared, so the toolbar shows only the back icon, and that icon runs the
        // normal back navigation.
        toolbar.setNavigationIcon(R.drawable.icon_top_back);
        getSupportActionBar().setTitle(null);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetched on every resume rather than once in onCreate, so the field matches the server
        // each time the screen returns to the front.
        getDailyGoal();
    }

    public void getDailyGoal() {
        AsyncHttpClient client = gm.createAsyncHttpClient();

        RequestParams params = new RequestParams();
        params.put("action", "get_goal");
        params.put("uid", gm.getUserID());

        client.post(gm.getURL(), params, new AsyncHttpResponseHandler() {
            // Each request gets its own dialog: onStart creates it through initAndShow, and both
            // onSuccess and onFailure cancel it.
            ProgressDialog mProgressDialog;

            @Override
            public void onStart() {
                // called before request is started
                mProgressDialog = gm.initAndShow(AddGoalActivity.this, mProgressDialog);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // called when response HTTP status is "200 OK"
                String s = new String(response);
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // Any result other than "y" goes to relogin instead of touching the field.
                    if (jsonObject.getString("result").equals("y")) {
                        final EditText steps_input = (EditText) findViewById(R.id.steps_input);
                        // An empty steps value means there is no goal yet. Only in this case are
                        // the clear-on-focus and row-tap listeners attached; an existing goal
                        // leaves the field as filled.
                        if (jsonObject.getString("steps").isEmpty()) {
                            RelativeLayout steps_row = (RelativeLayout) findViewById(R.id.steps_row);
                            // Gaining focus wipes the field and shows the keyboard. Losing focus
                            // with nothing typed puts "0" back, which the Start check then
                            // rejects. For example, the user taps, types nothing and moves away,
                            // and the field reads "0".
                            steps_input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View v, boolean hasFocus) {
                                    if (steps_input.hasFocus()) {
                                        steps_input.setText("");
                                        gm.showSoftKeyboard(steps_input);
                                    } else {
                                        if (steps_input.getText().toString().equals(""))
                                            steps_input.setText("0");
                                        gm.hideSoftKeyboard(steps_input);
                                    }
                                }
                            });
                            // A tap anywhere on the row clears the field and shows the keyboard,
                            // the same as the field gaining focus.
                            steps_row.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    steps_input.setText("");
                                    gm.showSoftKeyboard(steps_input);
                                }
                            });
                        } else {
                            id_goal = jsonObject.getString("id_goal");
                            steps_input.setText(jsonObject.getString("steps"));
                            // The fetched goal is also passed to setDailyGoal, as submitGoal does
                            // after a successful save.
                            gm.setDailyGoal(jsonObject.getString("steps"));
                        }
                    } else {
                        gm.relogin(AddGoalActivity.this);
                    }
                } catch (JSONException e) {
                    // A malformed or incomplete reply is only logged. The cancel below still runs
                    // because it sits after the try/catch.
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

    /**
     * Sends the typed steps together with id_goal. Only result "y" shows the toast, passes steps
     * to setDailyGoal and closes the screen. Any other result just dismisses the dialog and keeps
     * the user here, with no relogin.
     */
    public void submitGoal(final String steps) {
        AsyncHttpClient client = gm.createAsyncHttpClient();

        RequestParams params = new RequestParams();
        params.put("action", "submit_goal");
        params.put("uid", gm.getUserID());
        params.put("steps", steps);
        params.put("id_goal", id_goal);

        client.post(gm.getURL(), params, new AsyncHttpResponseHandler() {
            ProgressDialog mProgressDialog;

            @Override
            public void onStart() {
                // called before request is started
                mProgressDialog = gm.initAndShow(AddGoalActivity.this, mProgressDialog);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // called when response HTTP status is "200 OK"
                String s = new String(response);
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.getString("result").equals("y")) {
                        Toast.makeText(AddGoalActivity.this, "Goal is set", Toast.LENGTH_SHORT).show();
                        gm.setDailyGoal(steps);
                        finish();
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the start_action menu, whose action_start item triggers the submit in
        // onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.start_action, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_start:
                EditText steps_input = (EditText) findViewById(R.id.steps_input);
                // Only the exact strings "" and "0" are refused. Any other text is sent as typed.
                if (!steps_input.getText().toString().equals("") && !steps_input.getText().toString().equals("0"))
                    submitGoal(steps_input.getText().toString());
                else
                    Toast.makeText(this, "Not valid steps", Toast.LENGTH_SHORT).show();
                // Returning true marks the item as handled, so the default handler does not also
                // run.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
