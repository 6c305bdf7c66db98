/*
 * Top-level password-change request: it nests ChangePasswordRequest, which in turn nests
 * RequestDataModel. A new instance is therefore fully built and ready for field assignment.
 * deserialize rebuilds one from an already parsed JSON object.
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

public class UpdatePasswordRequestModel {
    @SerializedName("changePasswordRequest")
    @Expose
    public ChangePasswordRequest changePasswordRequest;

    public UpdatePasswordRequestModel(){
        changePasswordRequest = new ChangePasswordRequest();
    }

    /**
     * Builds a new Gson on each call, so no shared state carries over between calls. A JSON
     * mismatch surfaces as a JsonParseException.
     */
    public static UpdatePasswordRequestModel deserialize(JsonObject json) throws JsonParseException {
        Type errorListType = new TypeToken<ArrayList<Error>>() {}.getType();
        GsonBuilder builder = new GsonBuilder();
        // Any ArrayList<Error> reached while parsing is read through the FCAClientTools list
        // reader instead of Gson's default.
        builder.registerTypeAdapter(errorListType, FCAClientTools.getFCAListDeserializer(Error.class, null));

        return builder.create().fromJson(json, UpdatePasswordRequestModel.class);
    }
}
