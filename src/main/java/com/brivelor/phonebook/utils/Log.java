package com.brivelor.phonebook.utils;

/**
 * The app's log calls, written onto android.util.Log.
 */
public class Log {

    public static void debug(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void debug(String tag, String msg, Throwable tr) {
        android.util.Log.d(tag, msg, tr);
    }

    /**
     * Progress of long work such as the contact load.
     */
    public static void plog(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }
}
