/* Stand-in for the VK SDK sign-in (a sign-in service): login starts an activity for a result,
 * and whoever plays the service answers it with an "access_token" extra. */
package com.vk.api.sdk.auth;

public interface VKAuthCallback {
    int AUTH_CANCELED = 1;
    int UNKNOWN_ERROR = 0;

    void onLogin(VKAccessToken token);

    void onLoginFailed(int errorCode);
}
