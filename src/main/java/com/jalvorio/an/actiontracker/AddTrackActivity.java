/*
 * Records a walk as a step count. While the user types, distance and calories are recomputed from
 * the typed steps and the user's stored weight and stride, and the calories icon switches by
 * threshold. The Done menu item refuses an empty or "0" field and calls submitTrack. submitTrack
 * posts steps, weight and stride, then closes the screen on result "y" and calls relogin
 * otherwise. onResume switches the distance unit label to km whenever the distance unit setting is
 * not "miles".
 */
package com.jalvorio.an.actiontracker;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.jalvorio.an.actiontracker.util.GlobalMethod;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AddTrackActivity extends AppCompatActivity {
    GlobalMethod gm;
    SharedPreferences user_info, user_loggedin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gm = new GlobalMethod(this);

        user_info = getSharedPreferences("user_info", MODE_PRIVATE);
        user_loggedin = getSharedPreferences("user_loggedin", MODE_PRIVATE);

        setContentView(R.layout.activity_addtrack);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.icon_top_back);
        getSupportActionBar().setTitle(null);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        RelativeLayout steps_row = (RelativeLayout) findViewById(R.id.steps_row);
        final EditText steps_input = (EditText) findViewById(R.id.steps_input);
        // On focus the field is wiped and the keyboard shown. On blur an empty field becomes "0",
        // so the Done check and the text watcher both treat it as nothing entered.
        steps_input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(steps_input.hasFocus()) {
                    steps_input.setText("");
                    gm.showSoftKeyboard(steps_input);
                } else {
                    if (steps_input.getText().toString().equals(""))
                        steps_input.setText("0");

                    gm.hideSoftKeyboard(steps_input);
                }
            }
        });

        // Only onTextChanged does work. It runs on every keystroke, and also when the focus and
        // row-tap handlers set the text to "" or "0".
        steps_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The guard skips "" and "0", so the clearing done on focus never reaches parseInt
                // with an empty string. Integer.parseInt accepts only an integer that fits in an
                // int.
                if (!steps_input.getText().toString().equals("") && !steps_input.getText().toString().equals("0")) {
                    int steps = Integer.parseInt(steps_input.getText().toString());
                    // Weight and stride are stored as strings and are parsed again on every
                    // keystroke.
                    double weight = Double.parseDouble(gm.getUserWeight());
                    double stride = Double.parseDouble(gm.getUserStride());

                    TextView distance_tv = (TextView) findViewById(R.id.distance);
                    TextView calories_tv = (TextView) findViewById(R.id.calories);

                    // getDistance and getCalories return strings that go straight into the two
                    // labels.
                    distance_tv.setText(gm.getDistance(steps, stride));
                    calories_tv.setText(gm.getCalories(steps, stride, weight));

                    ImageView calories_icon = (ImageView) findViewById(R.id.calories_icon);

                    // Thresholds on the calorie value: above 3000 uses the 3000up icon, above 1000
                    // up to 3000 uses the 3000 icon, and 1000 or less uses the 1000 icon. For
                    // example, 1500 picks the middle icon, and exactly 1000 picks the lowest.
                    if (Double.parseDouble(gm.getCalories(steps, stride, weight)) > 3000) {
                        calories_icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_calories_3000up));
                    } else if (Double.parseDouble(gm.getCalories(steps, stride, weight)) > 1000) {
                        calories_icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_calories_3000));
                    } else {
                        calories_icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_calories_1000));
                    }

                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Tapping the row clears the field and shows the keyboard without asking the server
        // anything.
        steps_row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                steps_input.setText("");
                gm.showSoftKeyboard(steps_input);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any value other than "miles", including a missing setting, switches the label to km.
        // Otherwise the layout's label stays.
        if (!gm.getUnit("distance_unit").equals("miles")) {
            TextView distance_units = (TextView) findViewById(R.id.distance_units);
            distance_units.setText(getResources().getString(R.string.km_unit));
        }
    }

    /**
     * Posts the typed steps along with the stored weight and stride as strings.
     */
    public void submitTrack(final String steps) {
        AsyncHttpClient client = gm.createAsyncHttpClient();

        RequestParams params = new RequestParams();
        params.put("action", "submit_track");
        params.put("uid", gm.getUserID());
        params.put("steps", steps);
        params.put("weight", gm.getUserWeight());
        params.put("stride", gm.getUserStride());

        client.post(gm.getURL(), params, new AsyncHttpResponseHandler() {
            ProgressDialog mProgressDialog;

            @Override
            public void onStart() {
                // called before request is started
                mProgressDialog = gm.initAndShow(AddTrackActivity.this, mProgressDialog);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // called when response HTTP status is "200 OK"
                String s = new String(response);
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.getString("result").equals("y")) {
                        // On result "y" the screen closes. Any other result goes to relogin, and
                        // the dialog is cancelled in both cases.
                        finish();
                    } else {
                        gm.relogin(AddTrackActivity.this);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Placed after the try/catch so the dialog closes even when the reply cannot be
                // parsed.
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
        // Inflates the done_action menu, whose action_done item submits the track.
        getMenuInflater().inflate(R.menu.done_action, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_done:
                EditText steps_input = (EditText) findViewById(R.id.steps_input);
                // Only "" and "0" are refused here, the same values the text watcher skips.
                if (!steps_input.getText().toString().equals("") && !steps_input.getText().toString().equals("0"))
                    submitTrack(steps_input.getText().toString());
                else
                    Toast.makeText(this, "Not valid steps", Toast.LENGTH_SHORT).show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
