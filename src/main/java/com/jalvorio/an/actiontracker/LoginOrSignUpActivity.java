/*
 * Shows the login form and posts the entered e-mail and password to the back end with
 * GlobalMethod's async HTTP client. A progress dialog covers the request from start to reply. A
 * reply whose "result" is "y" stores the user and opens FacebookActivity. Any other result shows a
 * toast.
 */
package com.jalvorio.an.actiontracker;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.jalvorio.an.actiontracker.util.GlobalMethod;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login or sign-up screen. An existing user logs in with e-mail and password; a new one signs up
 * with RegistrationOneFragment and RegistrationTwoFragment, which the layout holds together.
 */
public class LoginOrSignUpActivity extends AppCompatActivity {
    /**
     * Shared by onCreate and the response handler. It supplies the HTTP client, the URL, the
     * progress dialog and user storage.
     */
    GlobalMethod gm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gm = new GlobalMethod(this);

        setContentView(R.layout.activity_login_or_sign_up);

        final EditText login_email = (EditText) findViewById(R.id.login_email);
        final EditText login_pw = (EditText) findViewById(R.id.login_pw);
        Button login_btn = (Button) findViewById(R.id.login_btn);
        login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are read at tap time, not when the listener is attached, so the
                // current text is sent.
                login("login", login_email.getText().toString(), login_pw.getText().toString());
            }
        });
    }

    /**
     * The action string is posted as-is in the "action" field, so the caller picks the server
     * operation. This screen only passes "login". The password is also kept in final so the
     * success handler can store it with the user.
     */
    public void login(final String action, final String email, final String pwd) {
        AsyncHttpClient client = gm.createAsyncHttpClient();

        RequestParams params = new RequestParams();
        params.put("action", action);
        params.put("email", email);
        params.put("password", pwd);

        // The post is asynchronous, and every callback below runs after this method has returned.
        client.post(gm.getURL(), params, new AsyncHttpResponseHandler() {
            // Each request has its own handler and therefore its own dialog. onStart assigns the
            // dialog, and both success and failure cancel it.
            ProgressDialog mProgressDialog;

            @Override
            public void onStart() {
                mProgressDialog = gm.initAndShow(LoginOrSignUpActivity.this, mProgressDialog);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String s = new String(response);
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // Only the exact string "y" counts as success. A missing "result" key throws
                    // JSONException and ends up in the catch below.
                    if (jsonObject.getString("result").equals("y")) {
                        // The password is passed separately because the server reply is not read
                        // for it here.
                        gm.storeUser(jsonObject, pwd);

                        Intent facebook = new Intent(LoginOrSignUpActivity.this, FacebookActivity.class);
                        startActivity(facebook);
                        // finish without clear flags. Login leaves the back stack, but anything
                        // below it stays.
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(), "Login Failure", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // Malformed JSON is only printed. The user sees no toast, but the dialog is
                    // still cancelled below.
                    e.printStackTrace();
                }
                // Placed after the try so the dialog closes on success, refusal and parse errors
                // alike.
                mProgressDialog.cancel();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // A network or HTTP failure only closes the dialog. No message is shown.
                mProgressDialog.cancel();
            }
        });
    }
}
