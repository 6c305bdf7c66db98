/*
 * Top-level password-change reply that wraps ChangePasswordResponse under the
 * changePasswordResponse key. deserialize builds a fresh Gson on each call, and a missing key
 * leaves the field null.
 */
package com.obdaren.fcaclient.data.model;

import com.obdaren.fcaclient.data.vadb.Error;
import com.obdaren.fcaclient.util.FCAClientTools;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class UpdatePasswordResponseModel {
    @SerializedName("changePasswordResponse")
    @Expose
    public ChangePasswordResponse changePasswordResponse;

    public static UpdatePasswordResponseModel deserialize(JsonObject json) throws JsonParseException {
        Type errorListType = new TypeToken<ArrayList<Error>>() {}.getType();
        GsonBuilder builder = new GsonBuilder();
        // Same list-reader registration as in UpdatePasswordRequestModel, so any ArrayList<Error>
        // is read the same way in both models.
        builder.registerTypeAdapter(errorListType, FCAClientTools.getFCAListDeserializer(Error.class, null));

        return builder.create().fromJson(json, UpdatePasswordResponseModel.class);
    }
}
