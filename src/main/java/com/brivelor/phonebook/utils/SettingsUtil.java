/*
 * Reads and writes the phonebook settings in one private SharedPreferences file: group display,
 * keyboard closing, contact display, IP-dialing options, key-press feedback, and speed-dial
 * numbers. Each accessor reopens the file by name on every call, so no state is held here.
 * createDialString in BasicUtils combines the IP-call flag, the IP-call UI flag, the IP number,
 * the country code and the city code to build dial strings. Unset strings read as null, and the
 * boolean defaults differ by key.
 */
package com.brivelor.phonebook.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.brivelor.phonebook.R;

public class SettingsUtil {

    /**
     * Every accessor opens this file name in private mode, so values stored under any other file
     * name are never seen here.
     */
    public static final String SHARED_PREFERENCE = "com.brivelor.phonebook_preferences";

    public static final String KEY_SPEED_DIAL = "key_speed_dial_preference";

    public static final String KEY_ENABLE_GROUP = "key_phonebook_enable_group_preference";

    public static final String KEY_CLOSE_KEYBOARD = "key_close_keyboard_preference";

    public static final String KEY_DISPLAY_CONTACT = "key_display_contact_preference";

    public static final String KEY_IP_CALL = "key_ip_call_preference";

    public static final String KEY_IP_NUMBER = "key_ip_number_preference";

    public static final String KEY_IP_COUNTRY_CODE = "key_ip_remove_country_code";

    public static final String KEY_IP_CITY_CODE = "key_ip_add_city_code";

    public static final String KEY_PRESSED_FEEDBACK = "key_pressed_feed_back";

    public static final String KEY_IP_CALL_UI_ENABLED = "key_ip_call_ui_enabled_preference";

    /**
     * One key for each dial-pad digit from 2 to 9, read by getSpeedDialNumber; digit 1 has no key
     * because it maps to voicemail.
     */
    public static final String KEY_SPEED_DIAL_2 = "key_speed_dial_2";

    public static final String KEY_SPEED_DIAL_3 = "key_speed_dial_3";

    public static final String KEY_SPEED_DIAL_4 = "key_speed_dial_4";

    public static final String KEY_SPEED_DIAL_5 = "key_speed_dial_5";

    public static final String KEY_SPEED_DIAL_6 = "key_speed_dial_6";

    public static final String KEY_SPEED_DIAL_7 = "key_speed_dial_7";

    public static final String KEY_SPEED_DIAL_8 = "key_speed_dial_8";

    public static final String KEY_SPEED_DIAL_9 = "key_speed_dial_9";

    /**
     * The listener fires for changes to any key in this file. SharedPreferences holds listeners
     * weakly, so the caller must keep its own reference or the callbacks may stop.
     */
    public static void registerOnSharedPreferenceChangeListener(Context context,
            SharedPreferences.OnSharedPreferenceChangeListener listener) {

        SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCE,
                Context.MODE_PRIVATE);
        pref.registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Takes effect only when given the same listener instance that was registered.
     */
    public static void unregisterOnSharedPreferenceChangeListener(Context context,
            SharedPreferences.OnSharedPreferenceChangeListener listener) {

        SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCE,
                Context.MODE_PRIVATE);
        pref.unregisterOnSharedPreferenceChangeListener(listener);
    }

    public static boolean getEnableGroup(Context context) {

        SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCE,
                Context.MODE_PRIVATE);
        // Defaults to true, so groups are enabled until the user turns them off. The other boolean
        // settings here default to false.
        return pref.getBoolean(KEY_ENABLE_GROUP, true);
    }

    public static boolean getCloseKeyboardBehavior(Context context) {

        SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCE,
                Context.MODE_PRIVATE);
        return pref.getBoolean(KEY_CLOSE_KEYBOARD, false);
    }

    public static boolean getDisplayContactOption(Context context) {

        SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCE,
                Context.MODE_PRIVATE);
        return pref.getBoolean(KEY_DISPLAY_CONTACT, false);
    }

    public static boolean getIPCallOption(Context context) {

        SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCE,
                Context.MODE_PRIVATE);
        return pref.getBoolean(KEY_IP_CALL, false);
    }

    /**
     * createDialString adds the IP prefix only when this flag is false and the IP-call option is
     * true.
     */
    public static boolean getIPCallUIEnabled(Context context) {

        SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCE,
                Context.MODE_PRIVATE);
        return pref.getBoolean(KEY_IP_CALL_UI_ENABLED, false);
    }

    public static void setIPCallUIEnabled(Context context, boolean enabled) {

        SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCE,
                Context.MODE_PRIVATE);
        // commit() writes synchronously and returns a success flag, which is ignored here.
        pref.edit().putBoolean(KEY_IP_CALL_UI_ENABLED, enabled).commit();
    }

    public static String getIPCallNumber(Context context) {

        SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCE,
                Context.MODE_PRIVATE);
        // Returns null when unset; createDialString treats null or empty as "no IP dialing".
        return pref.getString(KEY_IP_NUMBER, null);
    }

    public static String getCountryCode(Context context) {

        SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCE,
                Context.MODE_PRIVATE);
        // Returns null when unset. createDialString calls startsWith on this value, so it must be
        // set whenever IP dialing is active.
        return pref.getString(KEY_IP_COUNTRY_CODE, null);
    }

    public static String getCityCode(Context context) {

        SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCE,
                Context.MODE_PRIVATE);
        // Returns null when unset; the value is prepended to numbers shorter than
        // BasicUtils.DEFAULT_LENGTH_LIMIT.
        return pref.getString(KEY_IP_CITY_CODE, null);
    }

    public static String getKeyPressedFeedback(Context context) {

        SharedPreferences pref = context.getSharedPreferences(
                SHARED_PREFERENCE, Context.MODE_PRIVATE);
        // The default is the first entry of the entryvalues_pressed_feedback array, re-read on
        // every call, so the array must not be empty.
        String[] feedbackValues = context.getResources().getStringArray(
                R.array.entryvalues_pressed_feedback);
        return pref.getString(KEY_PRESSED_FEEDBACK, feedbackValues[0]);
    }

    /**
     * '1' returns the SIM's voicemail number from TelephonyManager, which can be null. '2' to '9'
     * return the stored number for that key, or null if none is stored. Any other character
     * returns null. Example: '5' reads KEY_SPEED_DIAL_5.
     */
    public static String getSpeedDialNumber(Context context, char c) {
        String number;
        if (c == '1') {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            number = tm.getVoiceMailNumber();
        } else {
            SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCE,
                    Context.MODE_PRIVATE);
            switch (c) {
                case '2':
                    number = pref.getString(KEY_SPEED_DIAL_2, null);
                    break;
                case '3':
                    number = pref.getString(KEY_SPEED_DIAL_3, null);
                    break;
                case '4':
                    number = pref.getString(KEY_SPEED_DIAL_4, null);
                    break;
                case '5':
                    number = pref.getString(KEY_SPEED_DIAL_5, null);
                    break;
                case '6':
                    number = pref.getString(KEY_SPEED_DIAL_6, null);
                    break;
                case '7':
                    number = pref.getString(KEY_SPEED_DIAL_7, null);
                    break;
                case '8':
                    number = pref.getString(KEY_SPEED_DIAL_8, null);
                    break;
                case '9':
                    number = pref.getString(KEY_SPEED_DIAL_9, null);
                    break;
                default:
                    number = null;
                    break;
            }
        }

        return number;
    }
}
