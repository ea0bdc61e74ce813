/*
 * Shows a preference screen loaded from XML with eight speed-dial numbers for keys 2 to 9, an
 * IP-call number, and country and city codes. Each edit box accepts only dialable characters.
 * Speed-dial and IP-number rows show their stored value as the summary when it is non-empty, and
 * the country and city rows do not. A shared change listener finds the changed row by reference
 * and copies a non-empty new value into its summary. MobclickAgent is told of every resume and
 * pause.
 */
package com.brivelor.phonebook;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.text.method.DialerKeyListener;

import com.brivelor.phonebook.utils.SettingsUtil;
import com.mobclick.android.MobclickAgent;

/**
 * KII features: setting activity. Such as speed dial number etc.
 */
public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener{

    /**
     * Kept as fields so onPreferenceChange can tell by reference which row fired; each field
     * matches the digit in its name.
     */
    private EditTextPreference mSpeedDial2;
    private EditTextPreference mSpeedDial3;
    private EditTextPreference mSpeedDial4;
    private EditTextPreference mSpeedDial5;
    private EditTextPreference mSpeedDial6;
    private EditTextPreference mSpeedDial7;
    private EditTextPreference mSpeedDial8;
    private EditTextPreference mSpeedDial9;
    /**
     * IP-call preferences are compared in handleIPSetting rather than in onPreferenceChange.
     */
    private EditTextPreference mIpNumber;
    private EditTextPreference mCountryEdit;
    private EditTextPreference mCityEdit;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The XML must be loaded before findPreference, or the lookups return null and the calls
        // that follow throw.
        addPreferencesFromResource(R.xml.preferences);
        initSettings();
        initIPSetting();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the onResume call below, so the agent sees each pause after a resume.
        MobclickAgent.onPause(this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    private void initSettings(){
        // The cast assumes the XML declares an EditTextPreference under this key; any other type
        // throws ClassCastException.
        mSpeedDial2 = (EditTextPreference)findPreference(SettingsUtil.KEY_SPEED_DIAL_2);
        // Restricts typing to characters a dialer accepts, so letters cannot be entered.
        mSpeedDial2.getEditText().setKeyListener(DialerKeyListener.getInstance());
        // The digit is passed as a char; a null or empty result leaves the summary from the XML in
        // place.
        String num = SettingsUtil.getSpeedDialNumber(this, '2');
        if(!TextUtils.isEmpty(num)) {
            mSpeedDial2.setSummary(num);
        }
        mSpeedDial2.setOnPreferenceChangeListener(this);
        
        // Keys 3 to 9 repeat the same four steps with their own key and digit; a new slot needs
        // all four and a matching branch in onPreferenceChange.
        mSpeedDial3 = (EditTextPreference)findPreference(SettingsUtil.KEY_SPEED_DIAL_3);
        mSpeedDial3.getEditText().setKeyListener(DialerKeyListener.getInstance());
        num = SettingsUtil.getSpeedDialNumber(this, '3');
        if(!TextUtils.isEmpty(num)) {
            mSpeedDial3.setSummary(num);
        }
        mSpeedDial3.setOnPreferenceChangeListener(this);
        
        mSpeedDial4 = (EditTextPreference)findPreference(SettingsUtil.KEY_SPEED_DIAL_4);
        mSpeedDial4.getEditText().setKeyListener(DialerKeyListener.getInstance());
        num = SettingsUtil.getSpeedDialNumber(this, '4');
        if(!TextUtils.isEmpty(num)) {
            mSpeedDial4.setSummary(num);
        }
        mSpeedDial4.setOnPreferenceChangeListener(this);
        
        mSpeedDial5 = (EditTextPreference)findPreference(SettingsUtil.KEY_SPEED_DIAL_5);
        mSpeedDial5.getEditText().setKeyListener(DialerKeyListener.getInstance());
        num = SettingsUtil.getSpeedDialNumber(this, '5');
        if(!TextUtils.isEmpty(num)) {
            mSpeedDial5.setSummary(num);
        }
        mSpeedDial5.setOnPreferenceChangeListener(this);
        
        mSpeedDial6 = (EditTextPreference)findPreference(SettingsUtil.KEY_SPEED_DIAL_6);
        mSpeedDial6.getEditText().setKeyListener(DialerKeyListener.getInstance());
        num = SettingsUtil.getSpeedDialNumber(this, '6');
        if(!TextUtils.isEmpty(num)) {
            mSpeedDial6.setSummary(num);
        }
        mSpeedDial6.setOnPreferenceChangeListener(this);
        
        mSpeedDial7 = (EditTextPreference)findPreference(SettingsUtil.KEY_SPEED_DIAL_7);
        mSpeedDial7.getEditText().setKeyListener(DialerKeyListener.getInstance());
        num = SettingsUtil.getSpeedDialNumber(this, '7');
        if(!TextUtils.isEmpty(num)) {
            mSpeedDial7.setSummary(num);
        }
        mSpeedDial7.setOnPreferenceChangeListener(this);
        
        mSpeedDial8 = (EditTextPreference)findPreference(SettingsUtil.KEY_SPEED_DIAL_8);
        mSpeedDial8.getEditText().setKeyListener(DialerKeyListener.getInstance());
        num = SettingsUtil.getSpeedDialNumber(this, '8');
        if(!TextUtils.isEmpty(num)) {
            mSpeedDial8.setSummary(num);
        }
        mSpeedDial8.setOnPreferenceChangeListener(this);
        
        mSpeedDial9 = (EditTextPreference)findPreference(SettingsUtil.KEY_SPEED_DIAL_9);
        mSpeedDial9.getEditText().setKeyListener(DialerKeyListener.getInstance());
        num = SettingsUtil.getSpeedDialNumber(this, '9');
        if(!TextUtils.isEmpty(num)) {
            mSpeedDial9.setSummary(num);
        }
        mSpeedDial9.setOnPreferenceChangeListener(this);
    }
    
    /**
     * The IP number follows the same pattern as the speed-dial entries. The country and city
     * fields get the dialer key listener and the change listener, and keep their XML summary.
     */
    private void initIPSetting(){
        mIpNumber = (EditTextPreference)findPreference(SettingsUtil.KEY_IP_NUMBER);
        mIpNumber.getEditText().setKeyListener(DialerKeyListener.getInstance());
        // Read once at start-up; later changes reach the summary only through the change listener.
        String ipNumber = SettingsUtil.getIPCallNumber(this);
        if(!TextUtils.isEmpty(ipNumber)){
            mIpNumber.setSummary(ipNumber);
        }
        mIpNumber.setOnPreferenceChangeListener(this);
        
        mCountryEdit = (EditTextPreference)findPreference(SettingsUtil.KEY_IP_COUNTRY_CODE);
        mCountryEdit.getEditText().setKeyListener(DialerKeyListener.getInstance());
        mCountryEdit.setOnPreferenceChangeListener(this);
        mCityEdit = (EditTextPreference)findPreference(SettingsUtil.KEY_IP_CITY_CODE);
        mCityEdit.getEditText().setKeyListener(DialerKeyListener.getInstance());
        mCityEdit.setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // EditTextPreference passes the typed text as a String, so the casts below hold; an empty
        // value leaves the old summary showing.
        if (preference == mSpeedDial2) {
            String num = (String)newValue;
            if(!TextUtils.isEmpty(num)) {
                mSpeedDial2.setSummary(num);
            }
        } else if(preference == mSpeedDial3){
            String num = (String)newValue;
            if(!TextUtils.isEmpty(num)) {
                mSpeedDial3.setSummary(num);
            }
        } else if(preference == mSpeedDial4){
            String num = (String)newValue;
            if(!TextUtils.isEmpty(num)) {
                mSpeedDial4.setSummary(num);
            }
        } else if(preference == mSpeedDial5){
            String num = (String)newValue;
            if(!TextUtils.isEmpty(num)) {
                mSpeedDial5.setSummary(num);
            }
        } else if(preference == mSpeedDial6){
            String num = (String)newValue;
            if(!TextUtils.isEmpty(num)) {
                mSpeedDial6.setSummary(num);
            }
        } else if(preference == mSpeedDial7){
            String num = (String)newValue;
            if(!TextUtils.isEmpty(num)) {
                mSpeedDial7.setSummary(num);
            }
        } else if(preference == mSpeedDial8){
            String num = (String)newValue;
            if(!TextUtils.isEmpty(num)) {
                mSpeedDial8.setSummary(num);
            }
        } else if(preference == mSpeedDial9){
            String num = (String)newValue;
            if(!TextUtils.isEmpty(num)) {
                mSpeedDial9.setSummary(num);
            }
        } else {
            // Anything that is not a speed-dial row goes here, including preferences this listener
            // is not attached to.
            handleIPSetting(preference, newValue);
        }
        // Returning true in every branch lets each change be stored, even when the summary is left
        // as it was.
        return true;
    }
 
    /**
     * Applies the same summary rule to the IP preferences. It returns nothing; onPreferenceChange
     * returns true, so the value is saved.
     */
    private void handleIPSetting(Preference preference, Object newValue){
        // A preference that matches none of the three fields is ignored.
        if (preference == mIpNumber) {
            String num = (String)newValue;
            if(!TextUtils.isEmpty(num)) {
                mIpNumber.setSummary(num);
            }
        } else if (preference == mCountryEdit) {
            String num = (String)newValue;
            if(!TextUtils.isEmpty(num)) {
                mCountryEdit.setSummary(num);
            }
        } else if (preference == mCityEdit) {
            String num = (String)newValue;
            if(!TextUtils.isEmpty(num)) {
                mCityEdit.setSummary(num);
            }
        }
    }
}
