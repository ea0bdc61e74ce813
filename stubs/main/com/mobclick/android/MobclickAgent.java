/*
 * Stand-in for the Umeng analytics SDK (com.mobclick.android), which no package registry serves.
 * It keeps the five static calls the app makes and only logs them; nothing is sent anywhere.
 */
package com.mobclick.android;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public static void setReportPolicy(int policy) {
        Log.d(TAG, "setReportPolicy " + policy);
    }

    public static void update(Context context) {
        Log.d(TAG, "update");
    }

    public static void onEvent(Context context, String event) {
        Log.d(TAG, "onEvent " + event);
    }

    public static void onResume(Context context) {
        Log.d(TAG, "onResume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.d(TAG, "onPause " + context.getClass().getSimpleName());
    }
}
