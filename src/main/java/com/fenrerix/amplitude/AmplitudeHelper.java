/*
 * Wraps one static Amplitude analytics client for callers that pass in a host activity and JSON
 * strings. InitializeAmplitude builds the client and stores it in the shared amplitudeInstance
 * field, and the other public methods read that field, so it has to run first. Event properties
 * and user properties arrive as JSON text. They are walked recursively into plain Java maps and
 * lists before being passed to the client: TrackEvent does this through NormalizeJson, and
 * SetIdentity through ApplyIdentify and jsonToPrimitive. GetCurrentIdentity reads back the user
 * id, falling back to the device id.
 */
package com.fenrerix.amplitude;

import android.app.Activity;
import android.content.Context;

import com.amplitude.android.Amplitude;
import com.amplitude.android.AutocaptureOption;
import com.amplitude.android.Configuration;
import com.amplitude.android.events.Identify;
import com.amplitude.common.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmplitudeHelper {

    /**
     * Null until InitializeAmplitude runs; each later call to InitializeAmplitude replaces it with
     * a newly built client.
     */
    private static Amplitude amplitudeInstance;
    /**
     * Passed unchanged as the key of the Configuration built in InitializeAmplitude.
     */
    private static String amplitudeAPIKey = "YOUR_AMPLITUDE_API_KEY";

    /**
     * Builds the configuration from the application context, so the client holds that context
     * instead of the activity itself.
     */
    public static void InitializeAmplitude(Activity unityActivity, boolean isDebug) {
        System.out.println("[InitializeAmplitude] InitializeAmplitude: ");
        Context appContext = unityActivity.getApplicationContext();
        Configuration configuration = new Configuration(
             amplitudeAPIKey,
             appContext
        );

        // Queued events are flushed every 1000 ms, or earlier once 30 events are waiting.
        configuration.setFlushIntervalMillis(1000);
        configuration.setFlushQueueSize(30);

        // Adds these four automatic capture options to the set the configuration already holds
        // instead of replacing it.
        configuration.getAutocapture().addAll(Arrays.asList(
            AutocaptureOption.APP_LIFECYCLES,
            AutocaptureOption.SESSIONS,
            AutocaptureOption.DEEP_LINKS,
            AutocaptureOption.FRUSTRATION_INTERACTIONS
        ));

        amplitudeInstance = new Amplitude(configuration);
        // Client logging stays fully off unless isDebug is true.
        amplitudeInstance.getLogger().setLogMode(isDebug ? Logger.LogMode.DEBUG : Logger.LogMode.OFF);
    }

    public static boolean IsInitialized() {
        return amplitudeInstance != null;
    }


    /**
     * A null property string tracks the bare event. Otherwise the string must parse as a JSON
     * object; a parse failure is printed and the event is dropped.
     */
    public static void TrackEvent(String eventName, String eventPropertyJsonObject) {
        if (amplitudeInstance == null) {
            System.out.println("[Track Event] Amplitude not initialized: " + eventName);
            return;
        }

        System.out.println("[Track Event] TrackEvent: " + eventName);
        try {
            if (eventPropertyJsonObject == null) {
                amplitudeInstance.track(eventName);
                return;
            }

            // For example {"level":3,"tags":["a"]} becomes a map of level to 3 and tags to a list
            // holding "a".
            JSONObject jsonObject = new JSONObject(eventPropertyJsonObject);
            Map<String, Object> properties = JsonToMap(jsonObject);
            System.out.println("[Track Event] Tracked Json Object: " + properties);
            amplitudeInstance.track(eventName, properties);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies each key into a new HashMap, converting nested objects and arrays through
     * NormalizeJson so no JSONObject or JSONArray remains at any depth. Key order is not kept.
     */
    private static Map<String, Object> JsonToMap(JSONObject jsonObject) throws JSONException {
        Map<String, Object> outMap = new HashMap<>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            Object v = jsonObject.get(k);
            outMap.put(k, NormalizeJson(v));
        }
        return outMap;
    }

    /**
     * Converts the array element by element in index order, recursing through NormalizeJson for
     * nested containers.
     */
    private static Object JsonArrayToList(JSONArray jsonArray) throws JSONException {
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            Object item = jsonArray.get(i);
            out.add(NormalizeJson(item));
        }
        return out;
    }

    /**
     * Scalars are returned exactly as the org.json parser produced them, including
     * JSONObject.NULL, which is passed through rather than turned into a Java null.
     */
    private static Object NormalizeJson(Object value) throws JSONException {
        if (value instanceof JSONObject) return JsonToMap((JSONObject) value);
        if (value instanceof JSONArray) return JsonArrayToList((JSONArray) value);
        return value;
    }

    /**
     * Returns the user id when it is set and non-empty, otherwise the device id. It returns an
     * empty string when neither exists, when the client is missing, or when a client call throws.
     */
    public static String GetCurrentIdentity() {
        if (amplitudeInstance == null) {
            System.out.println("[GetCurrentIdentity] Amplitude not initialized");
            return "";
        }

        try {
            String userId = amplitudeInstance.getUserId();
            if (userId == null || userId.isEmpty()) {
                String deviceId = amplitudeInstance.getDeviceId();
                return deviceId != null ? deviceId : "";
            }
            return userId;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Asks the client to send queued events now instead of waiting for the 1000 ms interval or the
     * 30-event threshold set in InitializeAmplitude. Exceptions are printed, not thrown.
     */
    public static void Flush() {
        if (amplitudeInstance == null) {
            System.out.println("[Flush] Amplitude is not initialized");
        }

        try {
            amplitudeInstance.flush();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the JSON object and applies every key to one Identify, then sends all the changes in
     * a single identify call. A parse failure is printed and nothing is sent.
     */
    public static void SetIdentity(String jsonString) {
         if (amplitudeInstance == null) {
            System.out.println("[Identify] Amplitude not initialized");
            return;
        }

        try {
            JSONObject object = new JSONObject(jsonString);
            Identify identify = new Identify();

            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = object.get(key);
                ApplyIdentify(identify, key, value);
            }
            amplitudeInstance.identify(identify);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Sets or unsets one user property from a JSON value
    private static void ApplyIdentify(Identify identify, String key, Object value) throws JSONException {
        // A Java null and the JSON null marker both remove the property instead of setting it.
        if (value == null || value == JSONObject.NULL) {
            identify.unset(key);
            return;
        }

        // Primitives
        if (value instanceof Boolean) {
            identify.set(key, (Boolean) value);
            return;
        }

        // Integers are widened to long and floats to double, so {"coins":5} is set as the long 5.
        if (value instanceof Integer || value instanceof Long) {
            identify.set(key, ((Number) value).longValue());
            return;
        }

        if (value instanceof Float || value instanceof Double) {
            identify.set(key, ((Number) value).doubleValue());
            return;
        }

        // Strings
        if (value instanceof String) {
            // Surrounding whitespace is trimmed. JSON-looking text is stored as the trimmed string
            // itself and is not parsed into a map or list here.
            String s = ((String) value).trim();

            // If it looks like JSON, store as string 
            if (looksLikeJson(s)) {
                identify.set(key, s);
            } else {
                identify.set(key, s);
            }
            return;
        }

        // Arrays (recursively convert to list)
        if (value instanceof JSONArray) {
            // Nested elements go through jsonToPrimitive, so a JSON null inside an array becomes a
            // Java null element rather than unsetting anything.
            identify.set(key, toPrimitiveList((JSONArray) value));
            return;
        }

        // Objects (recursively convert to Map)
        if (value instanceof JSONObject) {
            identify.set(key, toPrimitiveMap((JSONObject) value));
            return;
        }

        // Fallback: store as string
        identify.set(key, String.valueOf(value));
    }

    /**
     * Checks only the first and last characters, so "{x]" does not match but "{not json}" does.
     */
    private static boolean looksLikeJson(String s) {
        return (s.startsWith("{") && s.endsWith("}")) || (s.startsWith("[") && s.endsWith("]"));
    }

    private static List<Object> toPrimitiveList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Object item = array.get(i);
            list.add(jsonToPrimitive(item));
        }
        return list;
    }

    private static Map<String, Object> toPrimitiveMap(JSONObject obj) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            Object v = obj.get(k);
            map.put(k, jsonToPrimitive(v));
        }
        return map;
    }

    /**
     * Uses the same type mapping as ApplyIdentify, but returns the converted value instead of
     * setting it, and turns nulls inside containers into Java null. Unknown types fall back to
     * their string form.
     */
    private static Object jsonToPrimitive(Object value) throws JSONException {
        if (value == null || value == JSONObject.NULL) return null;

        if (value instanceof Boolean || value instanceof String) return value;

        if (value instanceof Integer || value instanceof Long) return ((Number) value).longValue();
        if (value instanceof Float || value instanceof Double) return ((Number) value).doubleValue();

        if (value instanceof JSONArray) return toPrimitiveList((JSONArray) value);
        if (value instanceof JSONObject) return toPrimitiveMap((JSONObject) value);

        return String.valueOf(value);
    }


    /**
     * Sets the user id on the client; any exception from that call is printed rather than thrown.
     */
    public static void IdentifyUser(String userId) {
        if (amplitudeInstance == null) {
            System.out.println("[Identify] Amplitude not initialized");
        }

        try {
            amplitudeInstance.setUserId(userId);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls the client's reset and prints any exception instead of passing it on.
     */
    public static void Reset() {
        if (amplitudeInstance == null) {
            System.out.println("[Reset] Amplitude not initialized");
        }

        try {
            System.out.println("[Reset] Reset");
            amplitudeInstance.reset();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
