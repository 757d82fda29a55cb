/* Stand-in for the VK SDK sign-in (a sign-in service): login starts an activity for a result,
 * and whoever plays the service answers it with an "access_token" extra. */
package com.vk.api.sdk.auth;

public enum VKScope {
    EMAIL,
    OFFLINE
}
