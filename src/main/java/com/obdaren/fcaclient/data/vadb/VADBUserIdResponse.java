/*
 * Models a response carrying a user id, plus status and errors; deserialize parses it with a Gson
 * whose ArrayList<Error> type goes through the list deserializer from FCAClientTools.
 */
package com.obdaren.fcaclient.data.vadb;

import com.obdaren.fcaclient.util.FCAClientTools;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class VADBUserIdResponse {

    private String status;
    private ArrayList<Error> errors;
    private String uid;

    public VADBUserIdResponse() {
    }

    /**
     * A new Gson is built per call; uid, status and errors are matched by field name, and an
     * absent uid leaves getUid returning null.
     */
    public static VADBUserIdResponse deserialize(JsonObject jsonData) throws JsonParseException {
        VADBUserIdResponse response = null;
        Type errorsType = new TypeToken<ArrayList<Error>>() {
        }.getType();
        GsonBuilder b = new GsonBuilder();
        JsonDeserializer<ArrayList<Error>> des = FCAClientTools.getFCAListDeserializer(Error.class, null);
        b.registerTypeAdapter(errorsType, des);
        Gson g = b.create();
        response = g.fromJson(jsonData, VADBUserIdResponse.class);
        return response;
    }

    public String getUid() {
        return uid;
    }

}
