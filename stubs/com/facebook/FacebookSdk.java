/* Stand-in for the Facebook Android SDK's FacebookSdk: initialising needs no set-up here. */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    /** Nothing to set up: the stand-in sign-in works without initialisation. */
    public static void sdkInitialize(Context context) {
    }
}
