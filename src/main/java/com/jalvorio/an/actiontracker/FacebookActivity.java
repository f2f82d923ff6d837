/*
 * Asks whether to connect Facebook and stores the answer through GlobalMethod before moving on.
 * Either answer starts the next screen in a fresh task and finishes this one, so Back cannot
 * return to the question.
 */
package com.jalvorio.an.actiontracker;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.jalvorio.an.actiontracker.util.GlobalMethod;

/**
 * Asks whether to connect Facebook. Yes hands over to the splash screen, whose "true" branch logs
 * in to Facebook, syncs the friends and opens the dashboard; No goes straight to the dashboard.
 */
public class FacebookActivity extends AppCompatActivity {
    /**
     * Created in onCreate before either button can be tapped, so both click handlers can use it.
     */
    GlobalMethod gm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gm = new GlobalMethod(this);

        setContentView(R.layout.activity_facebook);

        Button yes_btn = (Button) findViewById(R.id.yes_btn);
        yes_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is stored as the string "true", not a boolean, and is written before
                // the splash screen starts so that screen can read it.
                gm.setFbApprove("true");
                Intent splash = new Intent(FacebookActivity.this, SplashscreenActivity.class);
                // NEW_TASK together with CLEAR_TASK removes every activity below the splash
                // screen, login included, so none of them stays on the back stack.
                splash.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(splash);
                finish();
            }
        });

        Button no_btn = (Button) findViewById(R.id.no_btn);
        no_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "false" is stored so later screens can tell that the user declined, as opposed
                // to never having been asked.
                gm.setFbApprove("false");
                Intent dashboard = new Intent(FacebookActivity.this, DashboardActivity.class);
                dashboard.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(dashboard);
                finish();
            }
        });
    }
}
