/*
 * Shared helpers for JSON handling of API replies. Three date formats are created lazily and
 * shared. Gson date adapters and a list adapter accept a string, a single object or an array where
 * a list is expected. A raw reply is routed through a deserializer into the async callback. Parse
 * failures go to stacktrace, which discards them, so bad values come back as null or are dropped.
 */
package com.obdaren.fcaclient.util;

import android.text.TextUtils;

import com.obdaren.fcaclient.exception.FCAClientException;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class FCAClientTools
{
    private static final String TAG = "com.obdaren.fcaclient.util.FCAClientTools";
    /**
     * Each format is created on first use by its synchronized getter and then shared.
     * SimpleDateFormat keeps mutable state, so the code here locks on the instance around every
     * format or parse call.
     */
    private static SimpleDateFormat MDYdashesFormat, YMDdashesFormat, MDYspacecommaFormat;

    public static synchronized SimpleDateFormat getMDYdashesFormat()
    {
        if (MDYdashesFormat == null)
        {
            MDYdashesFormat = new SimpleDateFormat("MM-dd-yyyy", Locale.US);
        }
        return MDYdashesFormat;
    }

    public static synchronized SimpleDateFormat getYMDdashesFormat()
    {
        if (YMDdashesFormat == null)
        {
            YMDdashesFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        }
        return YMDdashesFormat;
    }

    public static synchronized SimpleDateFormat getMDYspacecommaFormat()
    {
        if (MDYspacecommaFormat == null)
        {
            MDYspacecommaFormat = new SimpleDateFormat("MMMM dd, yyyy", Locale.US);
        }
        return MDYspacecommaFormat;
    }

    public static String getDateString(SimpleDateFormat sdf, Date date)
    {
        synchronized (sdf)
        {
            return sdf.format(date);
        }
    }

    public static JsonDeserializer<Date> getDateDeserializer(final SimpleDateFormat dateFormat)
    {
        return new JsonDeserializer<Date>()
        {
            @Override
            public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws
                    JsonParseException
            {
                String val = json.getAsString();
                // An empty or null string gives a null Date. A value the pattern cannot parse also
                // gives null, because the ParseException is swallowed.
                if (TextUtils.isEmpty(val))
                    return null;
                Date dt = null;
                try
                {
                    synchronized (dateFormat)
                    {
                        dt = dateFormat.parse(val);
                    }
                } catch (ParseException e)
                {
                    FCAClientTools.stacktrace(e);
                }
                return dt;
            }
        };
    }

    public static JsonSerializer<Date> getDateSerializer(final SimpleDateFormat dateFormat)
    {
        return new JsonSerializer<Date>()
        {
            @Override
            public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context)
            {
                // A null Date gives null without touching the format; otherwise the formatted text
                // becomes a JSON string element through a new Gson instance.
                if (src == null)
                    return null;
                String d;
                synchronized (dateFormat)
                {
                    d = dateFormat.format(src);
                }
                return new Gson().toJsonTree(d);
            }
        };
    }

    public static <T extends FCAApiRequestStatus> void handleApiResponse(String s, FCAApiResponseDeserializer<T> deserializer,
                                                                         FCAAsyncCallback<T, FCAClientException> asyncCallback)
    {
        // With no callback there is no one to notify, so the reply is not even parsed; start is
        // not called anywhere in this method.
        if (asyncCallback == null) return;
        T apiResponse = null;
        try
        {
            apiResponse = deserializer.getApiResponseObject(s);
        } catch (JsonParseException e)
        {
            // An unparseable reply is reported as type 9 with the raw reply as its message. The
            // method then calls complete and returns early, so complete runs only once.
            FCAClientTools.stacktrace(e);
            // Invalid response type
            asyncCallback.failure(new FCAClientException(9, s, e));
            asyncCallback.complete();
            return;
        }
        // Exactly one of failure or success runs, then complete once. A null result is also type
        // 9. For an unsuccessful reply, null code or description become "", so code null and
        // description "x" give APIError("", "x").
        if (apiResponse == null)
        {
            asyncCallback.failure(new FCAClientException(9, s, null));
        }
        else if (apiResponse.isApiResponseSuccessful())
        {
            asyncCallback.success(apiResponse);
        }
        else if (!apiResponse.isApiResponseSuccessful())
        {
            asyncCallback.failure(FCAClientException.APIError(
                    apiResponse.getResponseCode() == null ? "" : apiResponse.getResponseCode(),
                    apiResponse.getResponseDescMessage() == null ? "" : apiResponse.getResponseDescMessage()));
        }
        asyncCallback.complete();
    }

    public static <T> ArrayList<T> deserializeFCAList(JsonElement json, Class<T> clazz, Gson customGsonForT)
    {
        // Classifies the element by trying string, then object, then array access, each catch
        // falling through to the next; the access that succeeds leaves its variable set. JSON null
        // fails all three and returns an empty list at once.
        String string = null;
        JsonObject obj = null;
        JsonArray array = null;
        try
        {
            string = json.getAsString();
        } catch (IllegalStateException | ClassCastException | UnsupportedOperationException e)
        {
            FCAClientTools.stacktrace(e);
            try
            {
                obj = json.getAsJsonObject();
            } catch (IllegalStateException e1)
            {
                FCAClientTools.stacktrace(e1);
                try
                {
                    array = json.getAsJsonArray();
                } catch (IllegalStateException e2)
                {
                    FCAClientTools.stacktrace(e2);
                    return new ArrayList<T>();
                }
            }
        }
        Gson g;
        // A supplied Gson lets T use its own adapters, such as the date adapters above; otherwise
        // a default Gson is built on each call.
        if( customGsonForT != null )
        {
            g = customGsonForT;
        }
        else
        {
            g = new Gson();
        }
        ArrayList<T> results = new ArrayList<T>();

        // A primitive sets only string, so the result is empty whether the text is "" or anything
        // else, such as the number 5 read as "5".
        if (string != null && string.equals(""))
        {
            // Condition when the server returns an empty string. The method should return an empty ArrayList.
        }
        else if (obj != null)
        {
            T inner = null;
            try
            {
                inner = g.fromJson(obj, clazz);
            } catch (JsonParseException jse)
            {
                FCAClientTools.stacktrace(jse);
            }
            if (inner != null) results.add(inner);
        }
        else if (array != null)
        {
            // Each element is converted on its own, and any that fail or come out null are
            // skipped, so a three-element array with one bad entry gives two items.
            for (JsonElement v : array)
            {
                T inner = null;
                try
                {
                    inner = g.fromJson(v, clazz);
                } catch (JsonParseException jse)
                {
                    FCAClientTools.stacktrace(jse);
                }
                if (inner != null) results.add(inner);
            }
        }
        return results;
    }

    public static <T> JsonDeserializer<ArrayList<T>> getFCAListDeserializer(final Class<T> classOfT, final Gson customGsonForT)
    {
        return new JsonDeserializer<ArrayList<T>>()
        {
            @Override
            public ArrayList<T> deserialize(JsonElement json, java.lang.reflect.Type typeOfT, JsonDeserializationContext context) throws
                    JsonParseException
            {
                // The declared type and context are ignored, so the element type comes only from
                // the classOfT given when the adapter was made.
                return deserializeFCAList(json, classOfT, customGsonForT);
            }
        };
    }

    private static void stacktrace(Exception e)
    {
        // Exceptions are swallowed silently.
    }
}
