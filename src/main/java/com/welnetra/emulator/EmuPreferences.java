package com.welnetra.emulator;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The emulator's settings, in the app's default SharedPreferences. The setDef methods write a
 * value only where the key has none, so a user's choice is never overwritten.
 */
public class EmuPreferences {

    private static SharedPreferences prefs(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public static boolean getBoolean(Context ctx, String key, boolean def) {
        return prefs(ctx).getBoolean(key, def);
    }

    public static int getInt(Context ctx, String key, int def) {
        return prefs(ctx).getInt(key, def);
    }

    public static float getFloat(Context ctx, String key, float def) {
        return prefs(ctx).getFloat(key, def);
    }

    public static void setDefBoolean(Context ctx, String key, boolean value) {
        if (!prefs(ctx).contains(key)) {
            prefs(ctx).edit().putBoolean(key, value).apply();
        }
    }

    public static void setDefInt(Context ctx, String key, int value) {
        if (!prefs(ctx).contains(key)) {
            prefs(ctx).edit().putInt(key, value).apply();
        }
    }

    public static void setDefFloat(Context ctx, String key, float value) {
        if (!prefs(ctx).contains(key)) {
            prefs(ctx).edit().putFloat(key, value).apply();
        }
    }
}
