/*
 * Shows a splash screen and, after a 3000 ms delay, routes the user by saved state. Users who are
 * not logged in go to LoginOrSignUpActivity. Logged-in users are split on gm.getFbApprove(): with
 * "true" a Facebook login runs, the Facebook ID is posted to the server, friend IDs are passed to
 * gm, and the dashboard opens. With "false" the dashboard opens directly, and any other value
 * opens FacebookActivity. The delayed runnable and the Facebook callback manager are fields, so
 * onDestroy can cancel the pending route and onActivityResult can hand login results to the SDK.
 */
package com.jalvorio.an.actiontracker;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.jalvorio.an.actiontracker.util.GlobalMethod;

import java.util.Arrays;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashscreenActivity extends AppCompatActivity {
	/**
	 * Delay in milliseconds before routing.
	 */
	private static int SPLASH_TIME_OUT = 3000;
	GlobalMethod gm;
	CallbackManager callbackManager;
	/**
	 * Kept as a field so onDestroy can remove the pending runnable.
	 */
	Handler handler = new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_splashscreen);
		gm = new GlobalMethod(this);
		
	    handler.postDelayed(new Runnable() {

	    	/*
	         * Showing splash screen with a timer.
	         */

	        @Override
	        public void run() {
	        	// get saved data
				SharedPreferences user_info = getSharedPreferences("user_info", Context.MODE_PRIVATE);
				SharedPreferences user_loggedin = getSharedPreferences("user_loggedin", Context.MODE_PRIVATE);
	        	// A missing "loggedin" key defaults to false, so a fresh install goes to the login
	        	// screen.
	        	if(user_loggedin.getBoolean("loggedin", false)==true){
	        		// A missing name defaults to "", which gives "Welcome back, !".
	        		Toast.makeText(getApplicationContext(), "Welcome back, "+user_info.getString("name", "")+"!", Toast.LENGTH_LONG).show();

	        		// Three cases on the stored string: "true", "false", or anything else,
	        		// including an unset value.
	        		if(gm.getFbApprove().equals("true")){
	        			FacebookSdk.sdkInitialize(getApplicationContext());
	        			// The manager has to exist before login starts, because onActivityResult
	        			// passes the login result to it.
	        			callbackManager = CallbackManager.Factory.create();
	        			LoginManager.getInstance().logInWithReadPermissions(SplashscreenActivity.this, Arrays.asList("public_profile", "user_friends"));
	        			LoginManager.getInstance().registerCallback(callbackManager,
	        					new FacebookCallback<LoginResult>() {
	        					    @Override
	        					    public void onSuccess(final LoginResult loginResult) {	        					    	
		        					    // The ID update and the friends request run at the same
		        					    // time, and routing does not wait for the update to
		        					    // finish.
		        					    updateFacebookID(loginResult.getAccessToken().getUserId());
	        					    	GraphRequest request = new GraphRequest(
	    							    loginResult.getAccessToken(),
	    							    "/me/friends",
	    							    null,
	    							    HttpMethod.GET,
	    							    new GraphRequest.Callback() {
	    							        public void onCompleted(GraphResponse response) {
	    							           	try {
	    							           		// Builds a comma-separated list with no trailing
	    							           		// comma. For example, ids "1", "2" and "3" give
	    							           		// "1,2" plus "," at each step except the last, which
	    							           		// ends as "1,2,3".
	    							           		String fd_ids="";
	    							           		for(int i=0;i<response.getJSONObject().getJSONArray("data").length();i++){
	    							           			if(i!=response.getJSONObject().getJSONArray("data").length()-1)
	    							           				fd_ids+= response.getJSONObject().getJSONArray("data").getJSONObject(i).getString("id")+",";
	    							           			else
	    							           				fd_ids+= response.getJSONObject().getJSONArray("data").getJSONObject(i).getString("id");
	    							        		}
	    							           		// A user with no friends in the response gets an
	    							           		// empty list stored instead of a lookup request.
	    							           		if (!fd_ids.isEmpty())
	    							           			gm.getFdsEmail(fd_ids);
	    							           		else
	    							           			gm.setFdsEmail("");
	    								            // The approval is stored again, then the dashboard
	    								            // opens in a cleared task so Back does not return to
	    								            // the splash screen.
	    								            gm.setFbApprove("true");
		    								        Intent dashboard = new Intent(SplashscreenActivity.this, DashboardActivity.class);
		    								        dashboard.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		    										startActivity(dashboard);
		    										finish();
	    							        	} catch (JSONException e) {
	    										e.printStackTrace();
	    										// On a parse error, a toast is shown and the app
	    										// stays on the splash screen.
	    										Toast.makeText(SplashscreenActivity.this, "Facebook library error, please reopen the app", Toast.LENGTH_LONG).show();
	    									}
	    							    }
	         			            });
	        				request.executeAsync();
	        			    }
	      	        		// Cancel and error do nothing, so the splash screen stays with no
	      	        		// further routing.
	      	        		@Override
	        			    public void onCancel() {}
	        			    @Override
	        			    public void onError(FacebookException exception) {}
	        			});
	        		} else if(gm.getFbApprove().equals("false")){
		    			Intent dashboard = new Intent(SplashscreenActivity.this, DashboardActivity.class);
				        dashboard.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(dashboard);
						finish();
		    		} else {
	        			// Unlike the dashboard routes, this one uses no task flags; finish() still
	        			// removes the splash screen from the back stack.
	        			Intent facebook = new Intent(SplashscreenActivity.this, FacebookActivity.class);
						startActivity(facebook);
						finish();
	        		}
	        	} else {
	        		// not logged in
		            Intent loginOrSignUp = new Intent(SplashscreenActivity.this,LoginOrSignUpActivity.class);
		            startActivity(loginOrSignUp);
		            finish();
	        	}
	        }
	    }, SPLASH_TIME_OUT);

	}

	/** A splash screen left before the delay ends routes nowhere. */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Posts "update_fb_id" with the stored user ID and the given Facebook ID, showing a progress
	 * dialog until a response or failure comes back.
	 */
	public void updateFacebookID(String fb_id) {
		AsyncHttpClient client = gm.createAsyncHttpClient();

		RequestParams params = new RequestParams();
		params.put("action", "update_fb_id");
		params.put("uid", gm.getUserID());
		params.put("fb_id", fb_id);

		client.post(gm.getURL(), params, new AsyncHttpResponseHandler() {

			ProgressDialog mProgressDialog;

			@Override
			public void onStart() {
				// The dialog is stored in the handler so both outcomes can close it.
				mProgressDialog = gm.initAndShow(SplashscreenActivity.this, mProgressDialog);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String s = new String(response);
				try {
					JSONObject json = new JSONObject(s);
					if(json.getString("result").equals("y")) {
					} else {
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The dialog is closed whatever the result, including after a parse error.
				mProgressDialog.cancel();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				// A failure only closes the dialog.
				mProgressDialog.cancel();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);	    
	    // Passes the activity result to the Facebook SDK, which then calls the registered login
	    // callback.
	    if (callbackManager.onActivityResult(requestCode, resultCode, data)) {
	        return;
	    }
	}
}
