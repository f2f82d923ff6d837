/*
 * Lets the user pick distance, height, weight and stride units, reading each current choice
 * through GlobalMethod.getUnit and writing the new one through GlobalMethod.setUnit under the same
 * four preference keys. On creation, one radio button per group is checked from what is stored.
 * The done menu action reads each group's checked button, saves "miles"/"km", "inch"/"cm",
 * "lbs"/"kg" or "inch"/"m", shows a toast and closes the screen. The back arrow leaves without
 * saving.
 */
package com.jalvorio.an.actiontracker;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.jalvorio.an.actiontracker.util.GlobalMethod;

public class UnitSettingsActivity extends AppCompatActivity {

    GlobalMethod gm;

    SharedPreferences user_info, user_loggedin;
    String id_goal;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The helper has to exist before the unit lookups further down, because every preselection
        // below depends on its getUnit calls.
        gm = new GlobalMethod(this);
        user_info = getSharedPreferences("user_info", MODE_PRIVATE);
        user_loggedin = getSharedPreferences("user_loggedin", MODE_PRIVATE);

        // The layout must be set before any findViewById, otherwise the toolbar and radio buttons
        // come back null.
        setContentView(R.layout.activity_unitsettings);

        // Set toolbar and menu
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.icon_top_back);
        getSupportActionBar().setTitle(null);
        // The arrow acts like the system back key, so any change made in the groups is dropped.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        RadioButton distanceRB, heightRB, weightRB, strideRB;

        // Only the exact imperial string selects the imperial button; any other stored value, or a
        // key never written, preselects the metric one. For example, a stored "km" checks radioKM.
        // Height stored as "inch" pairs with the feet-and-inches button.
        if (gm.getUnit("distance_unit").equals("miles")) {
            distanceRB = (RadioButton) findViewById(R.id.radioMiles);
        } else {
            distanceRB = (RadioButton) findViewById(R.id.radioKM);
        }

        if (gm.getUnit("height_unit").equals("inch")) {
            heightRB = (RadioButton) findViewById(R.id.radioFtAndIn);
        } else {
            heightRB = (RadioButton) findViewById(R.id.radioCM);
        }

        if (gm.getUnit("weight_unit").equals("lbs")) {
            weightRB = (RadioButton) findViewById(R.id.radioLbs);
        } else {
            weightRB = (RadioButton) findViewById(R.id.radioKG);
        }

        if (gm.getUnit("stride_unit").equals("inch")) {
            strideRB = (RadioButton) findViewById(R.id.radioIn);
        } else {
            strideRB = (RadioButton) findViewById(R.id.radioM);
        }

        distanceRB.setChecked(true);
        heightRB.setChecked(true);
        weightRB.setChecked(true);
        strideRB.setChecked(true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.done_action, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_done:

                RadioGroup distance_rg = (RadioGroup) findViewById(R.id.distance_rg);
                RadioGroup height_rg = (RadioGroup) findViewById(R.id.height_rg);
                RadioGroup weight_rg = (RadioGroup) findViewById(R.id.weight_rg);
                RadioGroup stride_rg = (RadioGroup) findViewById(R.id.stride_rg);

                // getCheckedRadioButtonId returns -1 when nothing is checked, which falls into the
                // else branch and saves the metric value. Each of the four keys is written on
                // every save, even when unchanged.
                int distance_rg_id = distance_rg.getCheckedRadioButtonId();
                if (distance_rg_id == R.id.radioMiles) {
                    gm.setUnit("distance_unit", "miles");
                } else {
                    gm.setUnit("distance_unit", "km");
                }

                int height_rg_id = height_rg.getCheckedRadioButtonId();
                if (height_rg_id == R.id.radioFtAndIn) {
                    gm.setUnit("height_unit", "inch");
                } else {
                    gm.setUnit("height_unit", "cm");
                }

                int weight_rg_id = weight_rg.getCheckedRadioButtonId();
                if (weight_rg_id == R.id.radioLbs) {
                    gm.setUnit("weight_unit", "lbs");
                } else {
                    gm.setUnit("weight_unit", "kg");
                }

                int stride_rg_id = stride_rg.getCheckedRadioButtonId();
                if (stride_rg_id == R.id.radioIn) {
                    gm.setUnit("stride_unit", "inch");
                } else {
                    gm.setUnit("stride_unit", "m");
                }

                // Each setUnit call has already committed its value, so the screen shown after
                // finish reads the new units.
                Toast.makeText(this, "Settings updated", Toast.LENGTH_SHORT).show();
                finish();

                return true;
            // Items other than done fall back to the default handling.
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
