/*
 * Lets the signed-in user view and edit their name, email, gender, stride, weight and height, in
 * the units chosen for each value. onResume fills the form from the stored user values that
 * GlobalMethod returns, converting stride, weight and height into the display unit. The toolbar's
 * done action validates every field and converts the values back into the form the meter, kg and
 * cm branches use. It then hands them to updateUser, which posts them to the server. On a "y"
 * result, updateUser writes the returned user into the user_info preferences and closes the
 * screen.
 */
package com.jalvorio.an.actiontracker;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.jalvorio.an.actiontracker.util.GlobalMethod;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class EditProfileActivity extends AppCompatActivity {
	/*----- declare variables -----*/
	GlobalMethod gm;

	SharedPreferences user_info;
	SharedPreferences user_loggedin;

	String id_goal;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The helper is bound to this activity and created before anything else, because onResume
		// and both request paths read user data and settings through it.
		gm = new GlobalMethod(this);

		// user_info is the store that updateUser's success handler rewrites with the server's copy
		// of the user.
		user_info = getSharedPreferences("user_info", Context.MODE_PRIVATE);
		user_loggedin = getSharedPreferences("user_loggedin", Context.MODE_PRIVATE);
		
		setContentView(R.layout.activity_editprofile);

		// Set toolbar
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		toolbar.setNavigationIcon(R.drawable.icon_top_back);
		getSupportActionBar().setTitle(null);
		
		// The toolbar's back arrow behaves like the system back key, leaving without saving.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	public void onResume(){
		super.onResume();
		
		// The form is filled here rather than in onCreate, so it is reloaded from stored values
		// each time the screen resumes, and text typed but not saved is replaced.
		TextView name_tv = (TextView)findViewById(R.id.name_tv);
		TextView joined_date_tv = (TextView)findViewById(R.id.joined_date_tv);
		name_tv.setText(gm.getUserName());
		joined_date_tv.setText("Joined on "+gm.getUserJoinDate());

		// Stored gender "0" checks the M button and "1" checks the F button; any other value
		// leaves both unchecked.
		if(gm.getUserGender().equals("0")){
			RadioButton radioM = (RadioButton) findViewById(R.id.radioM);
	        radioM.setChecked(true);
		}else if(gm.getUserGender().equals("1")){
			RadioButton radioF = (RadioButton) findViewById(R.id.radioF);
			radioF.setChecked(true);
		}

		EditText name = (EditText)findViewById(R.id.name);
        EditText email = (EditText)findViewById(R.id.email);
        EditText stride = (EditText)findViewById(R.id.stride);
        EditText weight = (EditText)findViewById(R.id.weight);

		name.setText(gm.getUserName());
		email.setText(gm.getUserEmail());

		// Stride and weight take the key listener from the helper, so typing in them is limited in
		// the same way as the cm field below.
		stride.setKeyListener(gm.restrictInput());
		weight.setKeyListener(gm.restrictInput());

		TextView stride_unit_symbol = (TextView)findViewById(R.id.stride_unit_symbol);
		TextView weight_unit_symbol = (TextView)findViewById(R.id.weight_unit_symbol);

		// Each unit setting picks both the converted value and the unit label beside the field.
		if(gm.getUnit("stride_unit").equals("inch")){
			//stride in inch
			stride.setText(Double.toString(gm.round(Double.parseDouble(gm.inchCM("from", Double.toString(Double.parseDouble(gm.getUserStride())*100.0))), 2)));

			stride_unit_symbol.setText(getResources().getString(R.string.inch_unit));
		}else{
			//stride in meter
			double stride_dou = Double.parseDouble(gm.getUserStride());
			stride.setText(Double.toString(gm.round(stride_dou, 2)));

			stride_unit_symbol.setText(getResources().getString(R.string.meter_unit));
		}

		if(gm.getUnit("weight_unit").equals("lbs")){
			//weight in pound
			weight.setText(Double.toString(gm.round(Double.parseDouble(gm.poundKG("from", gm.getUserWeight())), 2)));

			weight_unit_symbol.setText(getResources().getString(R.string.pounds_unit));
		}else{
			//weight in kg
			double weight_dou = Double.parseDouble(gm.getUserWeight());
			weight.setText(Double.toString(gm.round(weight_dou, 2)));
			
			weight_unit_symbol.setText(getResources().getString(R.string.kg_unit));
		}


		// Only one height row is visible at a time: the feet and inch pair for the "inch" setting,
		// and the cm field for any other setting.
		if(gm.getUnit("height_unit").equals("inch")){
			LinearLayout inch_unit = (LinearLayout)findViewById(R.id.inch_unit);
			inch_unit.setVisibility(View.VISIBLE);
			LinearLayout cm_unit = (LinearLayout)findViewById(R.id.cm_unit);
			cm_unit.setVisibility(View.GONE);

			EditText feet = (EditText)findViewById(R.id.feet);
			EditText inch = (EditText)findViewById(R.id.inch);
			// The converted height is rounded to whole inches and then split, so 70 inches shows
			// as 5 feet and 10 inches.
			int inches = (int) gm.round(Double.parseDouble(gm.inchCM("from", gm.getUserHeight())), 0);
			feet.setText(Integer.toString(inches/12));
			inch.setText(Integer.toString(inches%12));
		}else{
			LinearLayout inch_unit = (LinearLayout)findViewById(R.id.inch_unit);
			inch_unit.setVisibility(View.GONE);
			LinearLayout cm_unit = (LinearLayout)findViewById(R.id.cm_unit);
			cm_unit.setVisibility(View.VISIBLE);

			EditText cm = (EditText)findViewById(R.id.cm);
			// The cm field gets the restricted key listener only in this branch, where it is the
			// visible height input.
			cm.setKeyListener(gm.restrictInput());
			double height = Double.parseDouble(gm.getUserHeight());
			cm.setText(Double.toString(gm.round(height, 2)));
		}
	}

	/**
	 * Builds and posts the update request; the caller passes height, weight and stride already
	 * converted, while email and name are read straight from the form.
	 */
	public void updateUser(final String pw, final String gender, final double height, final double weight, final double stride){
		AsyncHttpClient client = gm.createAsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("action", "update_user");
		params.put("uid", gm.getUserID());
		params.put("email", ((EditText)findViewById(R.id.email)).getText().toString());
		
		// An empty pw resends the stored password, so the request always carries one; in that case
		// the stored password is also left untouched on success.
		if(pw.isEmpty()){
			params.put("password", gm.getUserPW());
		}else{
			params.put("password", pw);
		}
		EditText etName = (EditText)findViewById(R.id.name);
		
		// The name is checked again because it is read from the field here; when it is empty
		// nothing is posted and no dialog appears.
		if(etName.getText().toString().isEmpty()){
			etName.setError("Name cannot be empty");
		}else{
			params.put("name", etName.getText().toString());
			params.put("gender", gender);
			params.put("height", height);
			params.put("weight", weight);
			params.put("stride", stride);
			
			client.post(gm.getURL(), params, new AsyncHttpResponseHandler(){
				ProgressDialog mProgressDialog;
				
				@Override
				public void onStart() {
					// The dialog made when the request starts is cancelled in both onSuccess and
					// onFailure.
					mProgressDialog = gm.initAndShow(EditProfileActivity.this, mProgressDialog);
				}
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] response) {
					String s = new String(response);
					Log.i("res", s);
					try {
						JSONObject jsonObject = new JSONObject(s);
						// Any result other than "y" sends the user through the helper's relogin
						// flow.
						if(jsonObject.getString("result").equals("y")){
							
							JSONObject userObj = jsonObject.getJSONObject("user");
							/*----- Write to SharedPreferences -----*/
							SharedPreferences.Editor editor = user_info.edit();
							editor.putString("uid", userObj.getString("id"));
							editor.putString("name", userObj.getString("name"));
							editor.putString("email", userObj.getString("email"));
							if(!pw.isEmpty()){
								editor.putString("pw", pw);
							}
							editor.putString("gender", userObj.getString("gender"));
							editor.putString("height", userObj.getString("height"));
							editor.putString("weight", userObj.getString("weight"));
							editor.putString("stride", userObj.getString("stride"));
							// commit writes synchronously, so the new values are stored before
							// finish() closes the screen.
							editor.commit();
							
							Toast.makeText(EditProfileActivity.this, "Updated your info successfully", Toast.LENGTH_SHORT).show();
							finish();
						}else{
							gm.relogin(EditProfileActivity.this);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// This runs after the try/catch, so the dialog also closes when the reply is
					// not valid JSON.
					mProgressDialog.cancel();
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
					mProgressDialog.cancel();
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The done_action menu supplies the action_done item handled in onOptionsItemSelected.
		getMenuInflater().inflate(R.menu.done_action, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_done:
				EditText etName = (EditText)findViewById(R.id.name);
				EditText etEmail = (EditText)findViewById(R.id.email);
				EditText etStride = (EditText)findViewById(R.id.stride);
				EditText etWeight = (EditText)findViewById(R.id.weight);
				
				EditText etFeet = (EditText)findViewById(R.id.feet);
				EditText etInch = (EditText)findViewById(R.id.inch);
				EditText etCM = (EditText)findViewById(R.id.cm);

				String name = etName.getText().toString();
				String email = etEmail.getText().toString();

				String stride_str = etStride.getText().toString();
				String feet_str = etFeet.getText().toString();
				String inch_str = etInch.getText().toString();
				String cm_str = etCM.getText().toString();

				String weight_str = etWeight.getText().toString();

				// Checks run in a fixed order: name, email, email format, stride, height, weight.
				// The first failure sets an error on its own field, clears the errors on all the
				// others and shows a toast. Nothing is sent until every check passes.
				if(name.isEmpty()){
					etName.setError("Name cannot be empty");
					
					etEmail.setError(null);
					etStride.setError(null);
					etWeight.setError(null);

					etFeet.setError(null);
					etInch.setError(null);
					etCM.setError(null);

					Toast.makeText(EditProfileActivity.this, "Name cannot be empty", Toast.LENGTH_SHORT).show();
				}else if(email.isEmpty()){
					etName.setError(null);

					etEmail.setError("Email cannot be empty");
					etStride.setError(null);
					etWeight.setError(null);

					etFeet.setError(null);
					etInch.setError(null);
					etCM.setError(null);

					Toast.makeText(EditProfileActivity.this, "Email cannot be empty", Toast.LENGTH_SHORT).show();
				}else if(!gm.isValidEmail(email)){
					etName.setError(null);

					etEmail.setError("Please enter a valid email address");
					etStride.setError(null);
					etWeight.setError(null);

					etFeet.setError(null);
					etInch.setError(null);
					etCM.setError(null);

					Toast.makeText(EditProfileActivity.this, "Please enter a valid email address", Toast.LENGTH_SHORT).show();
				}else if(gm.checkZero(stride_str) || stride_str.isEmpty()){
					etName.setError(null);
					etEmail.setError(null);

					etStride.setError("Stride cannot be zero");
					etWeight.setError(null);

					etFeet.setError(null);
					etInch.setError(null);
					etCM.setError(null);

					Toast.makeText(EditProfileActivity.this, "Stride cannot be zero", Toast.LENGTH_SHORT).show();
				}else if(gm.getUnit("height_unit").equals("inch") && (gm.checkZero(feet_str) || feet_str.isEmpty()) && (gm.checkZero(inch_str) || inch_str.isEmpty())){
					etName.setError(null);
					etEmail.setError(null);
					etStride.setError(null);
					etWeight.setError(null);

					etFeet.setError("Enter height");
					etInch.setError(null);
					etCM.setError(null);

					Toast.makeText(EditProfileActivity.this, "Please enter height", Toast.LENGTH_SHORT).show();
				}else if(gm.getUnit("height_unit").equals("cm") && (gm.checkZero(cm_str) || cm_str.isEmpty())){
					etName.setError(null);
					etEmail.setError(null);
					etStride.setError(null);
					etWeight.setError(null);

					etFeet.setError(null);
					etInch.setError(null);
					etCM.setError("Enter height");

					Toast.makeText(EditProfileActivity.this, "Please enter height", Toast.LENGTH_SHORT).show();
				}else if(gm.checkZero(weight_str) || weight_str.isEmpty()){
					etName.setError(null);
					etEmail.setError(null);
					etStride.setError(null);
					etWeight.setError("Weight cannot be zero");

					etFeet.setError(null);
					etInch.setError(null);
					etCM.setError(null);

					Toast.makeText(EditProfileActivity.this, "Weight cannot be zero", Toast.LENGTH_SHORT).show();
				}else{
					RadioGroup genderRG = (RadioGroup)findViewById(R.id.gender_rg);
					RadioButton gender_rb = (RadioButton)findViewById(genderRG.getCheckedRadioButtonId());

					String gender;
					// A checked button labelled "M" maps to "0" and any other label maps to "1",
					// the reverse of the mapping onResume uses.
					if(gender_rb.getText().toString().equals("M")) gender = "0";
					else gender = "1";

					double stride, weight, height;

					// An inch stride is converted with "to" and divided by 100, undoing the "from"
					// and ×100 steps in onResume.
					if(gm.getUnit("stride_unit").equals("inch")){
						//stride from inch to meter
						stride = Double.parseDouble(gm.inchCM("to", stride_str))/100.0;
					}else{
						//stride in meter
						stride = Double.parseDouble(stride_str);
					}

					if(gm.getUnit("weight_unit").equals("lbs")){
						//weight from pound to KG
						weight = Double.parseDouble(gm.poundKG("to", weight_str));
					}else{
						//weight in KG
						weight = Double.parseDouble(weight_str);
					}

					if(gm.getUnit("height_unit").equals("inch")){
						int feet=0, inch=0;
						//height to cm
						if(feet_str.isEmpty()){
							feet = 0;
						}else{
							feet = Integer.parseInt(feet_str);
						}
						if(inch_str.isEmpty()){
							height = Double.parseDouble(gm.inchCM("to", Integer.toString(feet*12)));
						}else{
							inch = Integer.parseInt(inch_str);
							height = Double.parseDouble(gm.inchCM("to", Integer.toString(feet*12+inch)));
						}
					}else{
						//height = cm
						height = Double.parseDouble(cm_str);
					}

					// An empty password makes updateUser resend the stored one.
					updateUser("", gender, height, weight, stride);
				}				
				
				// The item counts as handled whether or not validation passed.
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
