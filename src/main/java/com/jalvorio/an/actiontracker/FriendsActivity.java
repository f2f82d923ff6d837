/*
 * Shows a ranking of total steps for the signed-in user and their friends, fetched from the server
 * each time the screen resumes. getGroupSteps posts the user's email together with the friends'
 * emails. It reads each address's total_steps from the reply into a map, orders the entries
 * through gm.entriesSortedByValues and binds names and counts to a ListView in that order. The
 * toolbar icon opens the navigation drawer, whose item listener comes from GlobalMethod.
 */
package com.jalvorio.an.actiontracker;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.jalvorio.an.actiontracker.util.GlobalMethod;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsActivity extends AppCompatActivity {
	/*----- declare variables -----*/
	GlobalMethod gm;

	NavigationView mNavigationView;
	private DrawerLayout mDrawerLayout;

	SharedPreferences user_info;
	SharedPreferences user_loggedin;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		gm = new GlobalMethod(this);
		
		user_info = getSharedPreferences("user_info", Context.MODE_PRIVATE);
		user_loggedin = getSharedPreferences("user_loggedin", Context.MODE_PRIVATE);
		
		setContentView(R.layout.activity_friends);

		// Set toolbar
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		toolbar.setNavigationIcon(R.drawable.icon_top_settings);
		getSupportActionBar().setTitle(null);
		
		// Set navigation drawer
		mNavigationView = (NavigationView) findViewById(R.id.navigation);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// The drawer's item handling is shared through the helper, which is given this activity
		// and the drawer.
		mNavigationView.setNavigationItemSelectedListener(gm.setOnNavItemSelectedListener(this, mDrawerLayout));
	}

	@Override
	public void onResume(){
		super.onResume();
		
		// Item index 3 of the drawer menu is checked for this screen; doing it in onResume
		// restores the highlight after returning from another screen.
		mNavigationView.getMenu().getItem(3).setChecked(true);
		
		// The steps are fetched again on every resume, so the counts refresh whenever the screen
		// comes back.
		getGroupSteps();
	}

	public void getGroupSteps(){
		AsyncHttpClient client = gm.createAsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("action", "get_group_steps");
		params.put("uid", gm.getUserID());
		// The addresses travel as one comma-separated string; the same string is split again in
		// onSuccess, so each address sent is also a key read from the reply.
		params.put("emails", gm.getUserEmail()+","+gm.getFdsEmail());

		client.post(gm.getURL(), params, new AsyncHttpResponseHandler(){
			ProgressDialog mProgressDialog;

			@Override
			public void onStart() {
				mProgressDialog = gm.initAndShow(FriendsActivity.this, mProgressDialog);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String s = new String(response);
				Log.i("getGroupSteps", s);
				try {
					JSONObject jsonObject = new JSONObject(s);
					if(jsonObject.getString("result").equals("y")){
						String[] all_emails = (gm.getUserEmail()+","+gm.getFdsEmail()).split(",");
						// The map is keyed by email, so an address that appears twice ends up as a
						// single row.
						final HashMap<String, Integer> map = new HashMap<String, Integer>();
						for(int i=0; i<all_emails.length; i++){
							/*----- Get the total steps of each user -----*/
							JSONObject userObj = jsonObject.getJSONObject(all_emails[i]);

							map.put(all_emails[i], Integer.parseInt(userObj.getString("total_steps")));
						}

						ArrayList<String> all_name_arr = new ArrayList<String>();
						// Names are added in sorted order, and getView reads the same sorted
						// entries by position, so the name and the count in a row belong to the
						// same email.
						for(int i=0; i<gm.entriesSortedByValues(map).size(); i++){
							if(gm.entriesSortedByValues(map).get(i).getKey().equals(gm.getUserEmail())){
								all_name_arr.add(gm.getUserName());
							}else{
								all_name_arr.add(gm.getFdsName(gm.entriesSortedByValues(map).get(i).getKey()));
							}
						}
						
						ListView friends_list = (ListView)findViewById(R.id.friends_list);
						ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(FriendsActivity.this, R.layout.fds_list_item, R.id.name, all_name_arr){
							@Override
							public View getView(int position, View convertView, ViewGroup parent) {
								View view = super.getView(position, convertView, parent);

								// The user's own row is yellow; other rows alternate by position,
								// odd positions getting settings_other_bg and even positions
								// settings_joined_date.
								if(gm.entriesSortedByValues(map).get(position).getKey().equals(gm.getUserEmail())){
									view.setBackgroundColor(getResources().getColor(R.color.yellow));
								}else if(position%2==1){
									view.setBackgroundColor(getResources().getColor(R.color.settings_other_bg));
								}else{
									view.setBackgroundColor(getResources().getColor(R.color.settings_joined_date));
								}
								
								TextView no_of_steps = (TextView)view.findViewById(R.id.no_of_steps);
								no_of_steps.setText(Integer.toString(gm.entriesSortedByValues(map).get(position).getValue()));
								
								return view;
							}
						};

						friends_list.setAdapter(mAdapter);
					}else{
						gm.relogin(FriendsActivity.this);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// This runs after the try/catch, so the dialog also closes when parsing fails.
				mProgressDialog.cancel();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				mProgressDialog.cancel();
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The home item is the toolbar's navigation icon set in onCreate, and it opens the
				// drawer from the start edge.
				mDrawerLayout.openDrawer(Gravity.START);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
