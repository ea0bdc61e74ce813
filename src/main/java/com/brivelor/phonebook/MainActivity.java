/*
 * Hosts the dialer, call log and contacts screens as three tabs, each started from an intent
 * action. The toolbar buttons switch tabs and track keyboard state, and the keyboard button
 * forwards key events to the activity of the current tab. onNewIntent picks the tab for a
 * launching intent, including passing a tel: number to the dialer, and touches are first offered
 * to the contacts screen to close its group window.
 */
package com.brivelor.phonebook;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog.Calls;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.brivelor.phonebook.engine.ContactListInitEngine;
import com.mobclick.android.MobclickAgent;

public class MainActivity extends TabActivity implements OnClickListener {
    private static final int TAB_INDEX_DIALER = 0;
    private static final int TAB_INDEX_CALL_LOG = 1;
    private static final int TAB_INDEX_CONTACTS = 2;

    TabHost mTabHost;
    TabWidget mTabWidget;
    
    //Toolbar
    ImageButton mButton_calllog;
    ImageButton mButton_contacts;
    ImageButton mButton_keyboard;
    
    /**
     * Tab that was showing before the keyboard button jumped to the dialer; backToLastTab returns
     * to it.
     */
    int lastTab = 0;
    
    /**
     * Public so other classes can set it; setKeyboardStatus uses 1 for open and anything else for
     * closed, and onClick handles 0, 1 and 2.
     */
    public int mKeyboardStatus = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        MobclickAgent.setReportPolicy(4);
        
        // Must come before setContentView, as Android accepts window features only before content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);        
        
        // Contact engine is set up before any tab activity that may rely on it is created.
        ContactListInitEngine.initContactEngine(getApplicationContext());
        
        startService(new Intent(this, BackgroundService.class));
        
        setContentView(R.layout.main);
        
        MobclickAgent.update(this);
        
        setupTabs();
        
        setupToolbar();
        
        // Handles the launching intent only after setupTabs and setupToolbar, since it uses
        // mTabHost and the toolbar buttons.
        onNewIntent(getIntent());
    }
    
    private void setupTabs() {
        final String dialerIndicator = "dialer";
        final String callLogIndicator = "call_log";
        final String contactsIndicator = "contacts";

        mTabHost = getTabHost();
        mTabWidget = getTabWidget();
        
        // Setup the tabs
        Intent intent = new Intent("com.brivelor.phone.action.TOUCH_DIALER");
        // Each tab's content is whatever activity resolves this action, launched in its own tab.
        mTabHost.addTab(mTabHost.newTabSpec(dialerIndicator)
                .setContent(intent).setIndicator(dialerIndicator));
        
        intent = new Intent("com.brivelor.phone.action.RECENT_CALLS");
        mTabHost.addTab(mTabHost.newTabSpec(callLogIndicator)
                .setContent(intent).setIndicator(callLogIndicator));

        intent = new Intent("com.brivelor.contacts.action.LIST_DEFAULT");
        mTabHost.addTab(mTabHost.newTabSpec(contactsIndicator)
                .setContent(intent).setIndicator(contactsIndicator));
        }
    
    private void setupToolbar() {
        mButton_keyboard = (ImageButton) findViewById(R.id.button_keyboard);
        mButton_keyboard.setOnClickListener(this);
        
        mButton_calllog = (ImageButton) findViewById(R.id.button_calllog);
        mButton_calllog.setOnClickListener(this);
        
        mButton_contacts = (ImageButton) findViewById(R.id.button_contacts);
        mButton_contacts.setOnClickListener(this);
        
        // Starts on the contacts tab with its button selected.
        mButton_contacts.setSelected(true);
        mTabHost.setCurrentTab(TAB_INDEX_CONTACTS);
    }

	public void onClick(View v) {
		switch( v.getId() ) {
		case R.id.button_keyboard:
			switch( mKeyboardStatus ) {
			case 0:
				
				// Remembers the current tab, switches to the dialer, sends its activity a key
				// event and marks the keyboard open.
				lastTab = mTabHost.getCurrentTab();
				mTabHost.setCurrentTab(TAB_INDEX_DIALER);
				getCurrentActivity().dispatchKeyEvent( new KeyEvent( 
	            		129,
	            		129 ) );
				
				setKeyboardStatus(1);
				break;
				
			// States 1 and 2 keep the tab and only forward a key event whose code differs per
			// state.
			case 1:
				getCurrentActivity().dispatchKeyEvent( new KeyEvent( 
	            		129,
	            		130 ) );
				break;
				
			case 2:
				getCurrentActivity().dispatchKeyEvent( new KeyEvent( 
	            		129,
	            		131 ) );
				break;
			default:
				break;
			}
			break;
			
		case R.id.button_contacts:
			mButton_calllog.setSelected(false);
			mButton_contacts.setSelected(true);
			mTabHost.setCurrentTab(TAB_INDEX_CONTACTS);
			// Switching to contacts or the call log always marks the keyboard closed.
			setKeyboardStatus(0);
			break;
			
		case R.id.button_calllog:
			mButton_contacts.setSelected(false);
			mButton_calllog.setSelected(true);
			mTabHost.setCurrentTab(TAB_INDEX_CALL_LOG);
			setKeyboardStatus(0);
			break;
		}
	}
	
	public void backToLastTab()
	{
		// Only the call log and contacts tabs are valid to return to, so a remembered dialer tab
		// (0) becomes contacts (2).
		if( lastTab < TAB_INDEX_CALL_LOG || lastTab > TAB_INDEX_CONTACTS )
		{
			lastTab = TAB_INDEX_CONTACTS;
		}
		
		mTabHost.setCurrentTab(lastTab);
    	getCurrentActivity().dispatchKeyEvent( new KeyEvent( 
        		129,
        		129 ) );
    	
    	// Same effect as setKeyboardStatus(0), written out directly.
    	mKeyboardStatus = 0;
    	mButton_keyboard.setImageResource(R.drawable.keyboard_btn_popup);
	}
	
	public void setKeyboardStatus(int status) {
		mKeyboardStatus = status;
		if(status == 1) {
			mButton_keyboard.setImageResource(R.drawable.keyboard_btn_fold);
		} else {
			mButton_keyboard.setImageResource(R.drawable.keyboard_btn_popup);
		}
	}
	
	@Override
    public void onNewIntent(Intent intent) {
        final String action = intent.getAction();

        if (Intent.ACTION_CALL_BUTTON.equals(action)) {
            mTabHost.setCurrentTab(TAB_INDEX_DIALER);
            mButton_calllog.setSelected(false);
    		mButton_contacts.setSelected(true);
        } else if (Intent.ACTION_VIEW.equals(action) && Calls.CONTENT_TYPE.equals(intent.getType())) {
        	mTabHost.setCurrentTab(TAB_INDEX_CALL_LOG);
            mButton_calllog.setSelected(true);
            mButton_calllog.requestFocus();
    		mButton_contacts.setSelected(false);
        } else if (Intent.ACTION_DIAL.equals(action) || Intent.ACTION_VIEW.equals(action) ) {
            mTabHost.setCurrentTab(TAB_INDEX_DIALER);
            mButton_calllog.setSelected(false);
    		mButton_contacts.setSelected(true);
    		Activity activity = getCurrentActivity();
    		// A tel: URI's number is handed to the dialer only when the current tab activity is
    		// the T9 search screen.
    		if(activity instanceof T9SearchContactsListActivity)
    		{
    			Uri uri = intent.getData();
	            if (uri != null && "tel".equals(uri.getScheme())) {
	            	((T9SearchContactsListActivity)activity).setDialingNumber(uri.getSchemeSpecificPart());
	            }
    		}
        }
    }
    
    @Override  
	public boolean dispatchTouchEvent(MotionEvent event)
    {
    	Activity activity = getCurrentActivity();
    	// If the contacts screen reports that it closed its group window, the touch is consumed
    	// and goes no further.
    	if(activity instanceof ContactsListActivity && 
    			((ContactsListActivity)activity).closeGroupWindow())
    	{
    		return true;
    	}
		return super.dispatchTouchEvent(event);
	}
}
