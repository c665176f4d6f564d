/*
 * Wraps one shared Mixpanel client behind static methods so callers can track and time events, set
 * super properties, identify a user, reset and flush without holding the client themselves.
 * InitializeMixpanel must run first, because it stores the client in the static field that every
 * other method reads. TrackEvent returns early when that field is unset. The other methods log a
 * message in that case and still make their call inside a try block that prints any exception
 * rather than rethrowing it.
 */
package com.fenrerix.mixpanelhelper;

import android.app.Activity;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class MixpanelHelper {

    /**
     * Null until InitializeMixpanel runs, and shared by every caller of this class.
     */
    private static MixpanelAPI mixpanel;

    public static void InitializeMixpanel(Activity activity, String token, boolean enableLogging)
    {
        mixpanel = MixpanelAPI.getInstance(activity, token, false);
        mixpanel.setEnableLogging(enableLogging);
    }

    public static boolean IsInitialized()
    {
        return mixpanel != null;
    }

    public static void TrackEvent(String eventName, String jsonString)
    {
        if (mixpanel == null )
        {
            System.out.println("[Track Event] Mixpanel not initialized: " + eventName);
            return;
        }

        try {
            // A null payload tracks the event with no properties. Any other string must parse as a
            // JSON object such as {"level":3}; otherwise the JSONException is printed and nothing
            // is tracked.
            if (jsonString == null) {
                mixpanel.track(eventName);
            } else {
                JSONObject jsonObject = new JSONObject(jsonString);
                mixpanel.track(eventName, jsonObject);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public static void TimeEvent(String eventName)
    {
        if (mixpanel == null)
        {
            System.out.println("[TimeEvent] Mixpanel not initialized: " + eventName);
        }

        try {
            mixpanel.timeEvent(eventName);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void Flush()
    {
        if (mixpanel == null)
        {
            System.out.println("[Flush] Mixpanel not initialized");
        }

        try {
            mixpanel.flush();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void Register(String data)
    {
        if (mixpanel == null)
        {
            System.out.println("[Register] Mixpanel not initialized");
        }

        try {
            // The string must be a JSON object, and its keys become super properties that Mixpanel
            // attaches to later tracked events.
            JSONObject jo = new JSONObject(data);
            mixpanel.registerSuperProperties(jo);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void Identify(String memberId)
    {
        if (mixpanel == null)
        {
            System.out.println("[Identify] Mixpanel not initialized");
        }

        try {
            mixpanel.identify(memberId);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void Reset()
    {
        if (mixpanel == null)
        {
            System.out.println("[Reset] Mixpanel not initialized");
        }
        try {
            System.out.println("[Reset] Reset");
            // Any exception from this call, including one raised when the client is unset, is
            // caught below and only printed.
            mixpanel.reset();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
