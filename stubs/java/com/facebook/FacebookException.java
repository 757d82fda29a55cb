/* Stand-in for the Facebook login SDK (a sign-in service): login starts an activity for a result,
 * and whoever plays the service answers it with an "access_token" extra. */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
