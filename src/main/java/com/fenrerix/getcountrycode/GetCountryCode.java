/*
 * Reads the region of the device's first configured locale and the default time zone ID, both as
 * plain strings.
 */
package com.fenrerix.getcountrycode;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;

import java.util.TimeZone;

public class GetCountryCode {
    private static final String TAG = "GetCountryCode";

    public static String GetCountryCode(Activity activity) {
        Context context = activity.getApplicationContext();
        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        LocaleList locales = config.getLocales();   
        // Uses only the top-priority locale; its country is an empty string when that locale has
        // no region.
        return locales.get(0).getCountry();
    }

    public static String GetCountryIANACode() {
        TimeZone timeZone = TimeZone.getDefault();
        return timeZone.getID();
    }
}
