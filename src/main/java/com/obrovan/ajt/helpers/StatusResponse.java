/*
 * Parses a server reply whose "status" field holds a numeric code, keeping the raw code and
 * mapping it to a Status. On Ok the payload comes from the supplied Parser; otherwise the error
 * text is taken from "message", then from "error", then from a localized fallback string.
 */
package com.obrovan.ajt.helpers;

import android.support.annotation.NonNull;

import com.obrovan.ajt.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import io.reactivex.functions.Function;

import org.json.JSONException;

public class StatusResponse<T> {

    private static final Gson GSON = new Gson();

	public final Status status;
    public final String errorMessage;
    public final int statusCode;
    public final T value;

    public StatusResponse(JsonObject json, Parser<T> dataParser) throws JSONException {
        // A missing or non-numeric "status" makes this throw before any other field is read.
        statusCode = json.getAsJsonPrimitive("status").getAsInt();

        // Gson matches the code text against the SerializedName values. "403" becomes Unauthorized
        // through the alternate, while an unlisted code such as "500" yields null and so becomes
        // Unknown.
        Status responseStatus = GSON.fromJson(json.getAsJsonPrimitive("status").getAsString(), Status.class);
        status = responseStatus == null ? Status.Unknown : responseStatus;
        if (status == Status.Ok) {
            value = dataParser.apply(json);
            errorMessage = null;
        } else {
            value = null;
            if (json.has("message")) {
                errorMessage = json.getAsJsonPrimitive("message").getAsString();
            } else if (json.has("error")) {
                errorMessage = json.getAsJsonPrimitive("error").getAsString();
            } else {
                errorMessage = App.getInstance().getString(R.string.error);
            }
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "StatusResponse{" +
                "status=" + status +
                ", errorMessage='" + errorMessage + '\'' +
                ", statusCode=" + statusCode +
                ", value=" + value +
                '}';
    }

    public enum Status {
        @SerializedName(value = "0") Ok,
        @SerializedName(value = "401", alternate = "403") Unauthorized,
        Unknown
    }

    /**
     * Narrows the thrown type to JSONException. applyToObject casts its argument, so anything
     * other than a JsonObject fails with a ClassCastException.
     */
    public interface Parser<T> extends Function<JsonObject, T> {
        T apply(@io.reactivex.annotations.NonNull JsonObject jsonObject) throws JSONException;

        static Object applyToObject(final Parser<?> parser, final Object o) throws Exception {
            return parser.apply((JsonObject) o);
        }
    }
}
