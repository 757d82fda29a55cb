/*
 * Turns a server JSON reply into either its parsed payload or a ResponseException that carries the
 * StatusResponse, so callers handle a non-Ok status as an exception.
 */
package com.obrovan.ajt.helpers;

import com.google.gson.JsonObject;

import org.json.JSONException;

public class ResponseHelper {

    private static final String HELPER_TAG = "helperTag";

    /**
     * On Ok the parser already runs inside the StatusResponse constructor, and it is then applied
     * to the same JSON again to produce the returned value.
     */
    public static <T> T responseDataOrThrow(JsonObject json, StatusResponse.Parser<T> parser) throws ResponseException, JSONException {
        StatusResponse<T> response = new StatusResponse<>(json, parser);
        if (response.status == StatusResponse.Status.Ok) {
            return parser.apply(json);
        } else {
            throw new ResponseException(response);
        }
    }

    public static boolean okResponseOrThrow(JsonObject json) throws ResponseException {
        StatusResponse<String> response = App.GSON.fromJson(json, StatusResponse.class);
        if (response.status != StatusResponse.Status.Ok) {
            throw new ResponseException(response);
        }
        return true;
    }
}
