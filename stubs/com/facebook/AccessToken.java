/* Stand-in for the Facebook Android SDK's AccessToken: only names the signed-in Facebook user. */
package com.facebook;

public final class AccessToken {

    private final String userId;

    public AccessToken(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
