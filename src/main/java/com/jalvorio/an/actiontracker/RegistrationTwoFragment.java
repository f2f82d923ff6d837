/*
 * Shows the second registration page, with stride, height and weight inputs and a terms link. On
 * sign-up it collects the first page's fields through RegistrationOneFragment's static views,
 * checks all inputs in a fixed order and converts the measurements. It then posts everything with
 * signUp. A successful response stores the user, opens FacebookActivity and closes the host
 * activity.
 */
package com.jalvorio.an.actiontracker;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.jalvorio.an.actiontracker.util.GlobalMethod;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationTwoFragment extends Fragment {

	GlobalMethod gm;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		gm = new GlobalMethod(getActivity());

	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_reg_two, container, false);
        
        final EditText stride = (EditText)view.findViewById(R.id.stride);
        final EditText feet = (EditText)view.findViewById(R.id.feet);
        final EditText inch = (EditText)view.findViewById(R.id.inch);
        final EditText weight = (EditText)view.findViewById(R.id.weight);
        
        // Stride and weight get GlobalMethod's input filter; feet and inch keep the layout's own
        // input type, which matters because both are later parsed with Integer.parseInt.
        stride.setKeyListener(gm.restrictInput());
        weight.setKeyListener(gm.restrictInput());

        // Each field is cleared through GlobalMethod's focus listener when it gains focus.
        stride.setOnFocusChangeListener(gm.setEmptyOnFocus(stride));
        feet.setOnFocusChangeListener(gm.setEmptyOnFocus(feet));
        inch.setOnFocusChangeListener(gm.setEmptyOnFocus(inch));
        weight.setOnFocusChangeListener(gm.setEmptyOnFocus(weight));


		TextView agreement = (TextView) view.findViewById(R.id.agreement);
		// Without LinkMovementMethod, the ClickableSpan below would be drawn but would not respond
		// to taps.
		agreement.setMovementMethod(LinkMovementMethod.getInstance());
		String agreementStr = getResources().getString(R.string.agreement);

		SpannableString ss = new SpannableString(agreementStr);

		ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
			public void onClick(View textView) {
				startActivity(new Intent(getActivity(), PrivacyActivity.class));
			}
			// Keeps the span's link color but drops the default underline.
			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setUnderlineText(false);
			}
		};

		// The link runs from the first "Terms" to the first period, inclusive of that period; the
		// string resource must contain both, with "Terms" before the period, or setSpan gets
		// invalid bounds.
		int termsStart = agreementStr.indexOf("Terms");
		int periodIndex = agreementStr.indexOf(".");

		ss.setSpan(clickableSpan, termsStart, periodIndex+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		agreement.setText(ss);

		Button sign_up_btn = (Button) view.findViewById(R.id.sign_up_btn);
		sign_up_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// These static views belong to RegistrationOneFragment, which must have had its
				// view created before this button can be pressed.
				String name = RegistrationOneFragment.etName.getText().toString();
				String email = RegistrationOneFragment.etEmail.getText().toString();
				String pw= RegistrationOneFragment.etPW.getText().toString();
				String confirm_pw = RegistrationOneFragment.etConfirmPW.getText().toString();
				String gender = RegistrationOneFragment.getGender();

				String stride_str = stride.getText().toString();
				String feet_str = feet.getText().toString();
				String inch_str = inch.getText().toString();
				String weight_str = weight.getText().toString();

				// The gender is sent as a code: the button text "M" becomes "0", and any other
				// text becomes "1".
				if (gender.equals("M")){
					gender = "0";
				}
				else{
					gender = "1";
				}

				// Only the first failing check reports: it sets its field's error, clears the
				// errors on the other fields and shows a toast, so at most one error is visible at
				// a time.
				if(name.isEmpty()) {
					RegistrationOneFragment.etName.setError("Name cannot be empty");
					RegistrationOneFragment.etEmail.setError(null);
					RegistrationOneFragment.etPW.setError(null);
					RegistrationOneFragment.etConfirmPW.setError(null);
					stride.setError(null);
					feet.setError(null);
					weight.setError(null);
					Toast.makeText(getActivity(), "Name cannot be empty", Toast.LENGTH_SHORT).show();
				}
				else if(email.isEmpty()) {
					RegistrationOneFragment.etName.setError(null);
					RegistrationOneFragment.etEmail.setError("Email cannot be empty");
					RegistrationOneFragment.etPW.setError(null);
					RegistrationOneFragment.etConfirmPW.setError(null);
					stride.setError(null);
					feet.setError(null);
					weight.setError(null);
					Toast.makeText(getActivity(), "Email cannot be empty", Toast.LENGTH_SHORT).show();
				}
				else if (!gm.isValidEmail(email)) {
					RegistrationOneFragment.etName.setError(null);
					RegistrationOneFragment.etEmail.setError("Please enter a valid email address");
					RegistrationOneFragment.etPW.setError(null);
					RegistrationOneFragment.etConfirmPW.setError(null);
					stride.setError(null);
					feet.setError(null);
					weight.setError(null);
					Toast.makeText(getActivity(), "Please enter a valid email address", Toast.LENGTH_SHORT).show();
				}
				else if(pw.isEmpty()) {
					RegistrationOneFragment.etName.setError(null);
					RegistrationOneFragment.etEmail.setError(null);
					RegistrationOneFragment.etPW.setError("Password cannot be empty");
					RegistrationOneFragment.etConfirmPW.setError(null);
					stride.setError(null);
					feet.setError(null);
					weight.setError(null);
					Toast.makeText(getActivity(), "Password cannot be empty", Toast.LENGTH_SHORT).show();
				}
				else if(!confirm_pw.equals(pw)) {
					RegistrationOneFragment.etName.setError(null);
					RegistrationOneFragment.etEmail.setError(null);
					RegistrationOneFragment.etPW.setError(null);
					RegistrationOneFragment.etConfirmPW.setError("Passwords does not match");
					stride.setError(null);
					feet.setError(null);
					weight.setError(null);
					Toast.makeText(getActivity(), "Passwords does not match", Toast.LENGTH_SHORT).show();
				}
				else if(gm.checkZero(stride_str) || stride_str.isEmpty()){
					RegistrationOneFragment.etName.setError(null);
					RegistrationOneFragment.etEmail.setError(null);
					RegistrationOneFragment.etPW.setError(null);
					RegistrationOneFragment.etConfirmPW.setError(null);
					stride.setError("Stride cannot be zero");
					feet.setError(null);
					weight.setError(null);
					Toast.makeText(getActivity(), "Stride cannot be zero", Toast.LENGTH_SHORT).show();
				}
				// height is accepted when either feet or inches is a non-zero value
				else if((gm.checkZero(feet_str) || feet_str.isEmpty()) && (gm.checkZero(inch_str) || inch_str.isEmpty())){
					RegistrationOneFragment.etName.setError(null);
					RegistrationOneFragment.etEmail.setError(null);
					RegistrationOneFragment.etPW.setError(null);
					RegistrationOneFragment.etConfirmPW.setError(null);
					stride.setError(null);
					feet.setError("Enter feet");
					weight.setError(null);
					Toast.makeText(getActivity(), "Please enter feet", Toast.LENGTH_SHORT).show();
				}
				else if(gm.checkZero(weight_str) || weight_str.isEmpty()){
					RegistrationOneFragment.etName.setError(null);
					RegistrationOneFragment.etEmail.setError(null);
					RegistrationOneFragment.etPW.setError(null);
					RegistrationOneFragment.etConfirmPW.setError(null);
					stride.setError(null);
					feet.setError(null);
					weight.setError("Weight cannot be zero");
					Toast.makeText(getActivity(), "Weight cannot be zero", Toast.LENGTH_SHORT).show();
				}
				else {
					// Hides the keyboard before the network call starts.
					gm.hideSoftKeyboard(RegistrationOneFragment.etEmail);
					gm.hideSoftKeyboard(RegistrationOneFragment.etPW);

					// Feet default to 0 so that an inches-only height still converts.
					int feet_int = 0;
					if(!feet_str.isEmpty()) {

						feet_int = Integer.parseInt(feet_str);
					}

					double height_cm;

					// The height is first turned into total inches, e.g. 5 feet 7 inches gives
					// 12*5+7 = 67, and then passed to gm.inchCM with "to".
					if(inch_str.isEmpty()){
						height_cm = Double.parseDouble(gm.inchCM("to", Integer.toString(12*feet_int)));

					}
					else{
						height_cm = Double.parseDouble(gm.inchCM("to", Integer.toString(12*feet_int+Integer.parseInt(inch_str))));

					}

					double weight_kg = Double.parseDouble(gm.poundKG("to", weight_str));
					// The stride goes through the same inch conversion and is then divided by 100,
					// e.g. a result of 76.2 becomes 0.762.
					double stride_m = Double.parseDouble(gm.inchCM("to", stride_str))/100;
					signUp("sign_up", email, pw, name, gender, stride_m,height_cm, weight_kg);
				}
			}
		});

		return view;
	}

	/**
	 * Sends the registration as a POST to gm.getURL(); email and pwd are final because the
	 * response handler uses the password when it stores the user.
	 */
	public void signUp(String action, final String email, final String pwd, String name, String gender, double stride, double height, double weight) {

		AsyncHttpClient client = gm.createAsyncHttpClient();

		RequestParams params = new RequestParams();
		params.put("action", action);
		params.put("email", email);
		params.put("password", pwd);
		params.put("name", name);
		params.put("gender", gender);
		params.put("stride", stride);
		params.put("height", height);
		params.put("weight", weight);

		client.post(gm.getURL(), params, new AsyncHttpResponseHandler() {
			// Held by this handler instance, so each sign-up request has its own dialog.
			ProgressDialog mProgressDialog;
			@Override
			public void onStart() {
				mProgressDialog = gm.initAndShow(getActivity(), mProgressDialog);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				// called when response HTTP status is "200 OK"
				String s = new String(response);
				try {
					JSONObject jsonObject = new JSONObject(s);
					// On success the response object and the password are stored, FacebookActivity
					// is started and the host activity is finished, so Back does not return to
					// registration.
					if (jsonObject.getString("result").equals("y")) {

						gm.storeUser(jsonObject, pwd);

						Intent facebook = new Intent(getActivity(), FacebookActivity.class);
						startActivity(facebook);

						Toast.makeText(getActivity().getApplicationContext(), "Register Success", Toast.LENGTH_LONG).show();
						getActivity().finish();
					}
					else if (jsonObject.getString("code").equals("5")){
						Toast.makeText(getActivity().getApplicationContext(), "User already exists", Toast.LENGTH_LONG).show();

					}

					else {

						Toast.makeText(getActivity().getApplicationContext(), "Register Failure", Toast.LENGTH_LONG).show();

					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Runs after every parsed or failed-to-parse response, so the dialog closes on
				// each path except an exception not caught here.
				mProgressDialog.cancel();


			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				mProgressDialog.cancel();
			}

		});
	}
}
