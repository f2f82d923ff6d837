/*
 * Shows the account settings screen, with rows that open profile editing, unit settings and the
 * FAQ, plus reset and logout buttons. Reset asks for confirmation and then posts a "reset_user"
 * request. A result of "y" runs the same logout path as the logout button, and any other result
 * goes to gm.relogin. Logout empties four preference files, signs out of Facebook and restarts at
 * the login screen in a cleared task. Each time the screen resumes, it refreshes the shown name
 * and join date and marks its drawer item.
 */
package com.jalvorio.an.actiontracker;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.jalvorio.an.actiontracker.util.GlobalMethod;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity {
	
	NavigationView mNavigationView;
	private DrawerLayout mDrawerLayout;
	/**
	 * Both preference files are opened in onCreate and emptied by logout.
	 */
	SharedPreferences user_info;
	SharedPreferences user_loggedin;
	GlobalMethod gm;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// gm is created first because the drawer listener, onResume and reset all depend on it.
		gm = new GlobalMethod(this);
		user_info = getSharedPreferences("user_info", Context.MODE_PRIVATE);
		user_loggedin = getSharedPreferences("user_loggedin", Context.MODE_PRIVATE);
		setContentView(R.layout.activity_settings);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.drawable.icon_top_settings);

		// The title is cleared so the toolbar shows no text beside the settings icon.
		getSupportActionBar().setTitle(null);
		
		mNavigationView = (NavigationView) findViewById(R.id.navigation);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Drawer item selection is handled by a listener built by gm, which is given this activity
		// and the drawer.
		mNavigationView.setNavigationItemSelectedListener(gm.setOnNavItemSelectedListener(this, mDrawerLayout));
		
		RelativeLayout name_row = (RelativeLayout) this.findViewById(R.id.name_row);
		name_row.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent editProfile = new Intent(SettingsActivity.this,EditProfileActivity.class);
				SettingsActivity.this.startActivity(editProfile);
			} 
		});
		
		RelativeLayout unit_row = (RelativeLayout) this.findViewById(R.id.unit_row);
		unit_row.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent unitSettings = new Intent(SettingsActivity.this,UnitSettingsActivity.class);
				SettingsActivity.this.startActivity(unitSettings);
			} 
		});
		
		RelativeLayout faq_row = (RelativeLayout) this.findViewById(R.id.faq_row);
		faq_row.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent faq = new Intent(SettingsActivity.this,FAQActivity.class);
				SettingsActivity.this.startActivity(faq);
			} 
		});
		
		Button reset_btn = (Button) findViewById(R.id.reset_btn);
		reset_btn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// reset only runs from the Yes button; No has a null listener, so it just
				// dismisses the dialog.
				final AlertDialog dialog = new AlertDialog.Builder(SettingsActivity.this, R.style.CustomDialog)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.reset_acc)
						.setMessage(R.string.really_reset_acc)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
							reset();
						}}).setNegativeButton(R.string.no, null).create();
				
				// The buttons are only available once the dialog is shown, so they are recolored
				// in the show listener rather than right after create().
				dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				    @Override
				    public void onShow(DialogInterface shownDialog) {
						Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				        btnPositive.setTextColor(getResources().getColor(R.color.yellow));
						Button btnNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				        btnNegative.setTextColor(getResources().getColor(R.color.yellow));
				    }
				});
				dialog.show();
			} 
		});
		
		Button logout_btn = (Button) findViewById(R.id.logout_btn);
		logout_btn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				logout();
			} 
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Each resume marks the drawer item at position 4 (the fifth) as checked, so the drawer
		// highlights this screen again after returning from other screens.
		mNavigationView.getMenu().getItem(4).setChecked(true);

		TextView name_tv = (TextView) findViewById(R.id.name_tv);
		TextView joined_date_tv = (TextView) findViewById(R.id.joined_date_tv);
		
		// These values are read here rather than in onCreate, so changes saved in
		// EditProfileActivity appear as soon as the user comes back.
		name_tv.setText(gm.getUserName());
		joined_date_tv.setText("Joined on "+gm.getUserJoinDate());
	}
	
	/**
	 * Posts a reset request for the current user ID to the server URL from gm, while a progress
	 * dialog is shown.
	 */
	public void reset() {
		AsyncHttpClient client = gm.createAsyncHttpClient();

		RequestParams params = new RequestParams();
		params.put("action", "reset_user");
		params.put("uid", gm.getUserID());

		client.post(gm.getURL(), params, new AsyncHttpResponseHandler() {

			ProgressDialog mProgressDialog;

			@Override
			public void onStart() {
				// The dialog is kept in the handler's field so onSuccess and onFailure can close
				// it.
				mProgressDialog = gm.initAndShow(SettingsActivity.this, mProgressDialog);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String s = new String(response);
				Log.i("reset", s);
				try {
					JSONObject json = new JSONObject(s);
					// If the body is not JSON or has no "result" key, a JSONException is logged,
					// no navigation happens and only the dialog is closed.
					if (json.getString("result").equals("y")) {
						logout();
					} else {
						gm.relogin(SettingsActivity.this);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The dialog is closed after either branch and after a parse error.
				mProgressDialog.cancel();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				// A network or HTTP failure only closes the dialog, with no message to the user.
				mProgressDialog.cancel();
			}
		});
	}
	
	/**
	 * Called from the logout button and after a successful reset; each commit() writes to storage
	 * synchronously before the next step.
	 */
	public void logout() {
		user_info.edit().clear().commit();
		user_loggedin.edit().clear().commit();
		SharedPreferences fds_emails = getSharedPreferences("fds_emails", Context.MODE_PRIVATE);
		fds_emails.edit().clear().commit();
		SharedPreferences user_fb = getSharedPreferences("user_fb", Context.MODE_PRIVATE);
		user_fb.edit().clear().commit();
		
		// The SDK is initialized here so LoginManager can be used from this screen.
		FacebookSdk.sdkInitialize(this);
		LoginManager.getInstance().logOut();
		
		Intent loginOrSignUp = new Intent(this, LoginOrSignUpActivity.class);
		// NEW_TASK together with CLEAR_TASK removes every existing activity, so Back cannot return
		// to settings or the dashboard.
		loginOrSignUp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(loginOrSignUp);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The home item is the toolbar's navigation icon set in onCreate, and it opens the drawer
		// from the start edge.
		case android.R.id.home:
			mDrawerLayout.openDrawer(GravityCompat.START);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}

	}
}
