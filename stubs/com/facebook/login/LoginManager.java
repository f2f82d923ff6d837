/*
 * Stand-in for the Facebook Android SDK's LoginManager: no sign-in screen. A log-in answers on
 * the main thread, after logInWithReadPermissions returns, the callback registered by then:
 * success for the Facebook user id named by the system property "facebook.user_id", or onCancel()
 * when that property is unset or empty.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {

    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;
    private AccessToken currentAccessToken;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final String userId = System.getProperty("facebook.user_id", "");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                answer(userId);
            }
        });
    }

    private void answer(String userId) {
        if (userId.isEmpty()) {
            if (callback != null) {
                callback.onCancel();
            }
            return;
        }
        currentAccessToken = new AccessToken(userId);
        if (callback != null) {
            callback.onSuccess(new LoginResult(currentAccessToken));
        }
    }

    public void registerCallback(CallbackManager callbackManager,
            FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /** Forgets the current sign-in. */
    public void logOut() {
        currentAccessToken = null;
    }
}
