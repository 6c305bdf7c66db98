/*
 * Converts credentials to JSON using a fresh Gson on each call. That Gson writes only @Expose
 * fields, so the listener and any field without the annotation are left out.
 */
package com.obdaren.fcaclient.data.oauth;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

public class UserOAuthCredentialsSerializer {

    public static String serialize(UserOAuthCredentials userOAuthCredentials) throws JsonParseException {
        GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithoutExposeAnnotation();
        return builder.create().toJson(userOAuthCredentials);
    }
}
