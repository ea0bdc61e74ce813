/*
 * Static helpers behind the phonebook's call, SMS and contact actions. callOrSmsContact picks one
 * of a contact's numbers, using a dialog when there are several, and hands it to startCall or
 * startSms. startCall passes the number through createDialString, which reads the IP-dialing
 * preferences from SettingsUtil and may prefix it. Other helpers match two numbers by their
 * trailing digits, read the newest call-log number, star or unstar a contact, format a timestamp
 * by how far it is from today, and clear the missed-call notification through reflection.
 */
package com.brivelor.phonebook.utils;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.widget.Toast;

import com.brivelor.phonebook.R;
import com.brivelor.phonebook.engine.ContactData;
import com.brivelor.phonebook.engine.ContactListInitEngine;
import com.mobclick.android.MobclickAgent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BasicUtils {
    
    public static final String TAG = "BasicUtils";
    
    /**
     * Action codes for callOrSmsContact; any other value makes it do nothing, even after a number
     * is chosen.
     */
    public static final int ACTION_CALL = 1;
    public static final int ACTION_SMS = 2;

    
    /**
     * Used by createDialString: a number shorter than this, after the country code is stripped,
     * gets the city code prepended. It is public and not final, so other code can change it at
     * runtime.
     */
    public static int DEFAULT_LENGTH_LIMIT = 10;
    
    
    /**
     * Compares only the last PHONE_COMPARE_LENGTH characters of each string, and whole strings
     * when shorter. Example: "13800001234" ends in "0001234", so it matches "0001234". Hyphens are
     * not stripped, so "123-4567" does not match "1234567". A null argument throws
     * NullPointerException.
     */
    public static boolean checkIfPhoneNumberTheSame(String number1, String number2){
        String num1 = number1;
        if(num1.length() > PHONE_COMPARE_LENGTH){
            num1 = num1.substring(num1.length() - PHONE_COMPARE_LENGTH);
        }
        String num2 = number2;
        if(num2.length() > PHONE_COMPARE_LENGTH){
            num2 = num2.substring(num2.length() - PHONE_COMPARE_LENGTH);
        }
        return num1.equals(num2);
    }
    
    public static final int PHONE_COMPARE_LENGTH = 7; 
    
    /* 去掉电话号码中的'-' */
    public static String extractDigitsFromPhoneNumber(String number) {
        // Only hyphens are removed; spaces, parentheses and '+' stay. Example: "138-0000-1234"
        // becomes "13800001234".
        return number.replaceAll("-", "");
    }
    
    /**
     * Returns the number of the most recent call-log entry. It returns "" when the log is empty,
     * when the query throws, or when the stored number is null. Errors such as a missing
     * permission are swallowed by the empty catch.
     */
    public static String getLastCallNumber(Context context) {
        Cursor c = null;
        String res = "";
        try {
            // The sort clause ends in "limit 1", so the provider returns at most one row: the
            // newest by DATE.
            c = context.getContentResolver().query(
                    CallLog.Calls.CONTENT_URI,              // URI
                    new String[] { CallLog.Calls.NUMBER },  // Projection
                    null,                                   // Selection
                    null,                                   // Selection args (none)
                    CallLog.Calls.DATE + " DESC limit 1");        // Sort order
            if (c.moveToFirst()) {
                res = c.getString(0);
            }
        } catch (Exception e) {
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }
        // getString returns null for a NULL column; callers always get a non-null string.
        if (res == null) res = "";
        return res;
    }
    
    /**
     * ACTION_CALL places the call directly instead of opening the dialer. FLAG_ACTIVITY_NEW_TASK
     * lets this run with a non-Activity context. The analytics event is sent only if startActivity
     * returns normally.
     */
    public static void startCall(Context context, String number){
        Intent intent = new Intent(Intent.ACTION_CALL,
                Uri.fromParts("tel", createDialString(context, number), null));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        // report event
        MobclickAgent.onEvent(context, "startCall");
    }

    /**
     * The number is rewritten only when the IP-call option is on, the IP-call UI preference is
     * off, and an IP prefix is stored; otherwise it is returned unchanged. Example: prefix
     * "17951", country "+86", city "010", number "+8612345678". Stripping the country code gives
     * "12345678". That is 8 digits, under 10, so the city code is added: "01012345678". The result
     * is "1795101012345678".
     */
    private static String createDialString(Context context, String number) {
        String ipNumber = SettingsUtil.getIPCallNumber(context);
        if(!SettingsUtil.getIPCallUIEnabled(context) &&
                SettingsUtil.getIPCallOption(context) &&
                !TextUtils.isEmpty(ipNumber)) {
            String country = SettingsUtil.getCountryCode(context);
            StringBuilder ret = new StringBuilder();
            // The country code is stripped only when the number is longer than it, so a number
            // equal to the code stays whole. This branch needs the country-code preference to be
            // set, because startsWith throws on a null argument.
            if(number.startsWith(country) && number.length() > country.length()) {
                ret.append(number.substring(country.length()));
            } else {
                ret.append(number);
            }
            if(ret.length() < DEFAULT_LENGTH_LIMIT) {
                ret.insert(0, SettingsUtil.getCityCode(context));
            }
            // The IP prefix is inserted last so that it ends up before the city code.
            ret.insert(0, ipNumber);
            return ret.toString();
        } else {
            return number;
        }
    }

    /**
     * An "smsto" URI opens a messaging app with the recipient filled in; nothing is sent
     * automatically.
     */
    public static void startSms(Context context, String number){
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        

        // report event
        MobclickAgent.onEvent(context, "startSms");
    }

    /**
     * A contact with a null or empty phones array is ignored. A single number is used at once.
     * With several numbers, a single-choice dialog opens with the first preselected. Tapping an
     * entry dismisses the dialog and acts on that number, and Cancel does nothing.
     */
    public static void callOrSmsContact(final int action, final ContactData contact, final Context context) {
        final String[] numbers = contact.phones;
        if (numbers != null && numbers.length > 0) {
            if (numbers.length > 1) {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.alert_select_number_title)
                        .setSingleChoiceItems(numbers, 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (action == ACTION_CALL) {
                                    startCall(context, numbers[which]);
                                } else if (action == ACTION_SMS) {
                                    startSms(context, numbers[which]);
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();

            } else {
                if (action == ACTION_CALL) {
                    startCall(context, numbers[0]);
                } else if (action == ACTION_SMS) {
                    startSms(context, numbers[0]);
                }
            }
        }
    }
    
    public static void showToast(int res_id){
        // Uses the static context held by ContactListInitEngine, so that field must be set before
        // any toast is shown.
        Toast.makeText(ContactListInitEngine.mContext, res_id, 2000).show();
    }

    /**
     * Writes STARRED as 1 or 0 on the contact row with this id. The update count is ignored, so an
     * unknown id silently changes nothing.
     */
    public static void setIsFavContact(Context context, long contactId, boolean isFav) {
        ContentValues values = new ContentValues(1);
        values.put(ContactsContract.Contacts.STARRED, isFav ? 1 : 0);
        Uri selectedUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        context.getContentResolver().update(selectedUri, values, null, null);
    }
    
    /**
     * The flags depend on how far `when` is from now. A time in another year shows date and year;
     * another day this year shows the date only; today shows the time only. Example: a time from
     * yesterday gives the date alone, but with fullFormat it gives date and time, still without
     * the year.
     */
    public static String formatTimeStampString(Context context, long when, boolean fullFormat) {
        Time then = new Time();
        then.set(when);
        Time now = new Time();
        now.setToNow();

        // Basic settings for formatDateTime() we want for all cases.
        int formatFlags = DateUtils.FORMAT_NO_NOON_MIDNIGHT |
                DateUtils.FORMAT_ABBREV_ALL |
                DateUtils.FORMAT_CAP_AMPM;

        // If the message is from a different year, show the date and year.
        if (then.year != now.year) {
            formatFlags |= DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE;
        } else if (then.yearDay != now.yearDay) {
            // If it is from a different day than today, show only the date.
            formatFlags |= DateUtils.FORMAT_SHOW_DATE;
        } else {
            // Otherwise, if the message is from today, show the time.
            formatFlags |= DateUtils.FORMAT_SHOW_TIME;
        }

        // If the caller has asked for full details, make sure to show the date
        // and time no matter what we've determined above (but still make showing
        // the year only happen if it is a different year from today).
        if (fullFormat) {
            formatFlags |= (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
        }

        return DateUtils.formatDateTime(context, when, formatFlags);
    }

    public static String getPhoneNumberRegion(String num) {
        return null;
    }

    /**
     * This method calls the hidden method ITelephony.cancelMissedCallsNotification using
     * reflection.
     * @param context
     */
    public static void cancelMissedCallsNotification(Context context) {
        // Three steps: ServiceManager.getService("phone") returns the telephony binder,
        // ITelephony.Stub.asInterface wraps it, and the wrapper's cancelMissedCallsNotification is
        // invoked. Every failure is logged and nothing reaches the caller.
        try {
            Class<?> c = Class.forName("android.os.ServiceManager");
            // Get the getService method
            Method getService = c.getMethod("getService", String.class);
            // Call the getService method
            Object result = getService.invoke(null, "phone");
            // Get the ITelephony Stub class
            Class<?> ITelephonyClass = Class.forName(
                    "com.android.internal.telephony.ITelephony");
            Class<?> ITelephonyStubClass = null;
            // Stub is a nested class, so it is found by scanning the declared classes of
            // ITelephony for the simple name "Stub".
            for (Class<?> clazz : ITelephonyClass.getDeclaredClasses()) {
                if (clazz.getSimpleName().equals("Stub")) {
                    ITelephonyStubClass = clazz;
                    break;
                }
            }
            if (ITelephonyStubClass != null) {
                // Get the asInterface method
                Class<?> IBinderClass = Class.forName("android.os.IBinder");
                Method asInterface = ITelephonyStubClass.getDeclaredMethod("asInterface",
                        new Class[] { IBinderClass });
                // Call the asInterface method
                Object iTelephony = asInterface.invoke(null, new Object[] { result });
                if (iTelephony != null) {
                    Method cancelMissedCallsNotification = iTelephony.getClass().getMethod(
                            "cancelMissedCallsNotification");
                    // We're finally able to call the cancelMissedCallsNotification method.
                    cancelMissedCallsNotification.invoke(iTelephony);
                } else {
                    Log.debug(TAG, "Telephony service is null, can't call " +
                            "cancelMissedCallsNotification");
                }
            } else {
                Log.debug(TAG, "Unable to locate ITelephony.Stub class!");
            }
        } catch (ClassNotFoundException ex) {
            Log.debug(TAG, "Failed to clear missed calls notification due to ClassNotFoundException!", ex);
        } catch (InvocationTargetException ex) {
            Log.debug(TAG, "Failed to clear missed calls notification due to InvocationTargetException!", ex);
        } catch (NoSuchMethodException ex) {
            Log.debug(TAG, "Failed to clear missed calls notification due to NoSuchMethodException!", ex);
        } catch (Throwable ex) {
            Log.debug(TAG, "Failed to clear missed calls notification due to Throwable!", ex);
        }
    }
   
}
