/* Stand-in for the VK SDK sign-in (a sign-in service): login starts an activity for a result,
 * and whoever plays the service answers it with an "access_token" extra. */
package com.vk.api.sdk;

import android.app.Activity;
import android.content.Intent;

import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthCallback;
import com.vk.api.sdk.auth.VKScope;

import java.util.ArrayList;
import java.util.Collection;

public class VK {
    public static final String ACTION_LOGIN = "com.vk.api.sdk.LOGIN";
    public static final int REQUEST_CODE = 282;

    public static void login(Activity activity, Collection<? extends VKScope> scopes) {
        ArrayList<String> names = new ArrayList<>();
        for (VKScope scope : scopes) {
            names.add(scope.name().toLowerCase());
        }
        activity.startActivityForResult(new Intent(ACTION_LOGIN).putStringArrayListExtra("scopes", names), REQUEST_CODE);
    }

    /** False for a result that is not VK's; otherwise onLogin with the token, or onLoginFailed. */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKAuthCallback callback) {
        if (requestCode != REQUEST_CODE) {
            return false;
        }
        String token = data == null ? null : data.getStringExtra("access_token");
        if (resultCode == Activity.RESULT_OK && token != null && !token.isEmpty()) {
            callback.onLogin(new VKAccessToken(token));
        } else {
            callback.onLoginFailed(resultCode == Activity.RESULT_CANCELED
                    ? VKAuthCallback.AUTH_CANCELED : VKAuthCallback.UNKNOWN_ERROR);
        }
        return true;
    }
}
