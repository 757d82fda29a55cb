/* Stand-in for the Facebook login SDK (a sign-in service): login starts an activity for a result,
 * and whoever plays the service answers it with an "access_token" extra. */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
