/*
 * Displays the user's last recorded track as steps, distance and calories, with a calorie icon
 * chosen by level, inside a screen with a navigation drawer. onCreate wires the toolbar and
 * drawer. Each onResume marks the drawer item, sets the distance unit label and fetches the track
 * again with getLastTrack. The toolbar's navigation button opens the drawer, and the add action
 * starts AddTrackActivity.
 */
package com.jalvorio.an.actiontracker;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.jalvorio.an.actiontracker.util.GlobalMethod;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackActivity extends AppCompatActivity {
	NavigationView mNavigationView;
    private DrawerLayout mDrawerLayout;
    
	SharedPreferences user_info;
	SharedPreferences user_loggedin;
	
	GlobalMethod gm;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        gm = new GlobalMethod(TrackActivity.this);

		user_info = getSharedPreferences("user_info", MODE_PRIVATE);
		user_loggedin = getSharedPreferences("user_loggedin", MODE_PRIVATE);
		
		// The layout must contain the toolbar, navigation and drawer_layout views looked up below,
		// or onCreate fails.
		setContentView(R.layout.activity_lasttrack);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.icon_top_settings); 	
        getSupportActionBar().setTitle(null);
        
        mNavigationView = (NavigationView) findViewById(R.id.navigation);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        
        // Setting Navigation View Item Selected Listener to handle the item click of the navigation menu
        mNavigationView.setNavigationItemSelectedListener(gm.setOnNavItemSelectedListener(TrackActivity.this, mDrawerLayout));
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    
		// Marks the second drawer entry, at index 1, as the current screen on every resume, since
		// another screen may have changed the checked item.
		mNavigationView.getMenu().getItem(1).setChecked(true);
		
		TextView distance_units = (TextView)findViewById(R.id.distance_units);
		// Any stored unit other than "miles" shows kilometres.
		if (!gm.getUnit("distance_unit").equals("miles")) {
			distance_units.setText(getResources().getString(R.string.km_unit));		
		} else {
			distance_units.setText(getResources().getString(R.string.miles_unit));
		}
		
		getLastTrack();
	}
	
	/**
	 * Posts a get_track request for the current user and fills the three totals from the "track"
	 * object in the reply. A progress dialog is shown from start until success or failure.
	 */
	public void getLastTrack() {		
		AsyncHttpClient client = gm.createAsyncHttpClient();
		
		final RequestParams params = new RequestParams();
        params.put("action", "get_track");
        params.put("uid", gm.getUserID());
        
        client.post(gm.getURL(), params, new AsyncHttpResponseHandler() {
            ProgressDialog mProgressDialog;
            
			@Override
        	public void onStart() {
				mProgressDialog = gm.initAndShow(TrackActivity.this, mProgressDialog);
        	}
        	
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
            	String s = new String(response);
        		Log.i("getLastTrack", s);

                try {
                	JSONObject jsonObject = new JSONObject(s);
                	
                	if (jsonObject.getString("result").equals("y")) {
                		JSONObject trackObj = jsonObject.getJSONObject("track");
                		
                		// The server sends steps, weight and stride as strings; they are parsed
                		// here and reused for both derived values.
                		int steps = Integer.parseInt(trackObj.getString("steps"));
						double weight = Double.parseDouble(trackObj.getString("weight"));
						double stride = Double.parseDouble(trackObj.getString("stride"));
                    	
						// steps
                		TextView no_of_steps = (TextView) findViewById(R.id.no_of_steps);
                		TextView distance_tv = (TextView) findViewById(R.id.distance);
                		TextView calories_tv = (TextView) findViewById(R.id.calories);
                		no_of_steps.setText(Integer.toString(steps));
                		// Distance and calories are computed on the device by GlobalMethod from
                		// steps and stride, plus weight for calories, rather than read from the
                		// reply.
                		distance_tv.setText(gm.getDistance(steps, stride));
                		calories_tv.setText(gm.getCalories(steps, stride, weight));

                		ImageView calories_icon = (ImageView)findViewById(R.id.calories_icon);
                		// The icon tiers are strict comparisons: 3500 shows the 3000-up icon, 2000
                		// the 3000 icon, and exactly 1000 falls to the 1000 icon.
                		if (Double.parseDouble(gm.getCalories(steps, stride, weight))>3000) {
                			calories_icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_calories_3000up));	                			
                		} else if (Double.parseDouble(gm.getCalories(steps, stride, weight))>1000) {
                			calories_icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_calories_3000));	                			
                		} else {
                			calories_icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_calories_1000));
                		}
                	} else {
						// A result other than "y" is treated as a lost session.
						gm.relogin(TrackActivity.this);
						
                	}
                } catch (JSONException e) {
                	e.printStackTrace();
                }
            	// The dialog is cancelled after a successful reply even if the JSON could not be
            	// read.
            	mProgressDialog.cancel();
            }
        
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
            	mProgressDialog.cancel();
            }    
        });
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
       
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.add_action, menu);
       
        return super.onCreateOptionsMenu(menu);
    }
 
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
       
        switch (menuItem.getItemId()) {
 
        // The toolbar navigation button, shown with the settings icon, opens the drawer instead of
        // going back.
        case android.R.id.home:
            mDrawerLayout.openDrawer(GravityCompat.START);
            return true;
        // Adding a track opens a separate screen; when it closes, onResume fetches the last track
        // again.
        case R.id.action_add:
            // Start Add Track Activity
        	Intent addTrack = new Intent(TrackActivity.this, AddTrackActivity.class);
            startActivity(addTrack);
            return true;
        default:                
               return super.onOptionsItemSelected(menuItem);
        }
    }

}
