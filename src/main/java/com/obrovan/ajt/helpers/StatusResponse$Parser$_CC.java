package com.obrovan.ajt.helpers;

import com.google.gson.JsonObject;

public final class StatusResponse$Parser$_CC
{
    /**
     * Applies parser to o; o must be a JsonObject or the cast throws.
     */
    public static Object $default$apply(final StatusResponse.Parser parser, final Object o) throws Exception {
        return parser.apply((JsonObject)o);
    }
}
