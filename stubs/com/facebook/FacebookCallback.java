/* Stand-in for the Facebook Android SDK's FacebookCallback: how an answer is handed back. */
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
