/*
 * A contact search screen driven by a phone dialpad. Each key press changes queryString, writes it
 * back to the digits field and passes it to a ContactSearchEngine, whose currentResult supplies
 * the list rows that the inner adapter draws with highlighted matches. Key presses play a tone or
 * vibrate, depending on a stored setting; the tone generator exists only between onResume and
 * onPause and is guarded by a lock. Back and some clear presses become internal key events (action
 * 129) that hide the dialpad or return the parent MainActivity to its last tab. onCreate must run
 * initT9Keyboard before onResume calls updateT9Keyboard, which reads the buttons it finds.
 */
package com.brivelor.phonebook;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.brivelor.phonebook.engine.ContactData;
import com.brivelor.phonebook.engine.ContactSearchEngine;
import com.brivelor.phonebook.engine.HighlightPosition;
import com.brivelor.phonebook.utils.BasicUtils;
import com.brivelor.phonebook.utils.Log;
import com.brivelor.phonebook.utils.SettingsUtil;

import java.util.ArrayList;

/**
 * Also serves as the list's context-menu listener, which setupListView registers.
 */
public class T9SearchContactsListActivity extends BaseContactListActivity
	implements View.OnCreateContextMenuListener {
	
	public static final String TAG = "T9SearchContactsListActivity";
	

	/**
	 * Rows are read straight from mSearchEngine.currentResult, and the engine is built around this
	 * adapter, so the two depend on each other.
	 */
	private ContactItemListAdapter mAdapter;
	
	ImageButton mButton_call; 
	ImageButton mButton_IP;
	EditText mNumEdit;
	/**
	 * The key-press feedback value, read again on each resume. playFeedback plays a tone when it
	 * equals the first feedback entry value, vibrates when it equals the second, and otherwise
	 * does nothing.
	 */
	private String mFeedback;
	private static final int VIBRATE_LENGTH = 30; // ms
	private static final int TONE_LENGTH_MS = 150;
	private static final int TONE_RELATIVE_VOLUME = 80;
	/**
	 * onResume also points the volume keys at this stream, so they change the key-tone volume.
	 */
	private static final int DIAL_TONE_STREAM_TYPE = AudioManager.STREAM_MUSIC;
	private ToneGenerator mToneGenerator;
	/**
	 * Guards creation, use and release of mToneGenerator, which are spread over onResume,
	 * playFeedback and onPause.
	 */
	private Object mToneGeneratorLock = new Object();
	Vibrator mVibrator = null;
	public static final int DEFAULT_LENGTH_LIMIT = 10;
	ContactSearchEngine mSearchEngine = null;
	/**
	 * The typed digits, which every search, call and insert uses. The digits field is rewritten
	 * from this string after each change and is never read back.
	 */
	String queryString = "";
	/**
	 * Whether this view is VISIBLE or GONE decides what Back and the clear key do.
	 */
	View dialpad = null;
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        
        // The layout must be set before initT9Keyboard looks up its views, and the photo loader
        // must exist before setupListView hands it to the adapter.
        setContentView(R.layout.search_contacts_list_content);
        mPhotoLoader = new ContactPhotoLoader(this, R.drawable.ic_contact_list_picture);
        initT9Keyboard();
        setupListView();
    }
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Stays null if the service is missing; playFeedback checks for that before vibrating.
		mVibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
	}
	private void setupListView() {
		ListView list = this.getListView();
		list.setDividerHeight(0);
		list.setOnCreateContextMenuListener(this);
        mAdapter = new ContactItemListAdapter(this, this.mPhotoLoader);
        this.mSuperAdapter = mAdapter;
        // The engine is started before its first query. A null query is issued while queryString
        // is empty, so getView skips name highlighting for the first results.
        mSearchEngine = new ContactSearchEngine(mAdapter);
        mSearchEngine.onStart();
        queryString = "";
        mSearchEngine.query(null);
		setListAdapter(mAdapter);
		list.setFastScrollEnabled(true);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the engine that setupListView started.
		mSearchEngine.onStop();
		
	}
	@Override
	 protected void onResume() {
      super.onResume();
      
      // The IP call option is read again on each resume, so a change made in settings takes effect
      // on return.
      updateT9Keyboard();
      
      synchronized (mToneGeneratorLock) {
          if (mToneGenerator == null) {
              // If construction throws, the generator stays null and playFeedback logs and skips
              // tones until a later resume succeeds.
              try {
                  mToneGenerator = new ToneGenerator(DIAL_TONE_STREAM_TYPE, TONE_RELATIVE_VOLUME);
                  setVolumeControlStream(DIAL_TONE_STREAM_TYPE);
              } catch (RuntimeException e) {
                  Log.debug(TAG, "Exception caught while creating local tone generator: " + e);
                  mToneGenerator = null;
              }
          }
      }
      mFeedback = SettingsUtil.getKeyPressedFeedback(this);
      
	}
	@Override
	protected void onPause() {
	    super.onPause();
	    // Releasing here and creating again in onResume keeps the generator only while the screen
	    // is in the foreground.
	    synchronized (mToneGeneratorLock) {
		      if (mToneGenerator != null) {
		          mToneGenerator.release();
		          mToneGenerator = null;
		      }
		}
	}
	private void updateT9Keyboard() {
		boolean ip_call_visible = SettingsUtil.getIPCallOption(this);
	    
	    // Acts only when the setting and the button disagree. For example, with the option on and
	    // the button GONE, it shows the button and its frame, clears IP dialing and switches the
	    // call key to button_call.
	    if(ip_call_visible != (mButton_IP.getVisibility() == View.VISIBLE)) {
		    
		    this.mButton_IP.setVisibility(ip_call_visible ? View.VISIBLE : View.GONE);
		    // The key's frame, which holds its word, shows and hides with it.
		    ((View) this.mButton_IP.getParent()).setVisibility(this.mButton_IP.getVisibility());
		    // Any change of the option turns IP dialing off, both in the button state and in the
		    // stored setting, so the two stay in step.
		    this.mButton_IP.setSelected(false);
		    SettingsUtil.setIPCallUIEnabled(this, false);
		    this.mButton_call.setImageResource(ip_call_visible ? R.drawable.button_call : R.drawable.button_noip_call);
		    this.dialpad.invalidate();
	    }
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();
        int code = event.getKeyCode();

        // ret is set only for Back, so that press counts as consumed whatever the default dispatch
        // returns.
        boolean ret = false;
        // Back is turned into the internal (129, 130) event that closes the dialpad or leaves the tab
        if(event.getAction() == KeyEvent.ACTION_DOWN && 
        		event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
        	action = 129;
        	code = 130;
        	ret = true;
        }else if(event.getKeyCode() == KeyEvent.KEYCODE_CALL) {
        	if(queryString.length() > 0 && action == KeyEvent.ACTION_UP) {
        		BasicUtils.startCall(this, queryString);
        	}
        	// Every call-key event is consumed, and the call starts only when digits have been
        	// typed, once a press, as the key comes up.
        	return true;
        }

        // Internal events: 129 clears the query, 130 closes, 131 shows the dialpad
        if (action == 129) {
        	
        	// Shows the dialpad, empties the query and searches again with the empty string.
        	if(code == 129) {
        		this.dialpad.setVisibility(View.VISIBLE);
        		queryString = "";
        		mNumEdit.setText(queryString);
        		mSearchEngine.query(queryString);
        		return true;
        		
        	}else if (code == 130) {
                // Leaves for the last tab when the setting says so, when nothing is typed, or when
                // the pad is already hidden; otherwise it only hides the pad. For example, with
                // "12" typed, the pad showing and the setting off, the first Back hides the pad
                // and a second Back leaves.
                if (SettingsUtil.getCloseKeyboardBehavior(this) || TextUtils.isEmpty(queryString) 
                        || this.dialpad.getVisibility() == View.GONE) {
                    ((MainActivity)this.getParent()).backToLastTab();
                } else {
                	// Status 2 tells the parent the pad is hidden, and status 1 in the next branch
                	// that it is shown.
                	this.dialpad.setVisibility(View.GONE);
        		    ((MainActivity)this.getParent()).setKeyboardStatus(2);
                }
            } else if (code == 131) {
            	
            	this.dialpad.setVisibility(View.VISIBLE);
        		((MainActivity)this.getParent()).setKeyboardStatus(1);
        		
            } 
        }
       
        // Events not consumed above still reach the default dispatch, including internal 130 and
        // 131 events that did not come from Back.
        return ret || super.dispatchKeyEvent(event);
	}
	
	
	private void initT9Keyboard() {
		// The dialpad and digits field are kept in fields because the key handlers change their
		// visibility and text.
		dialpad = findViewById(R.id.dialpad);
		mNumEdit = (EditText) findViewById(R.id.digits);
		ImageButton button;
		button = (ImageButton) findViewById(R.id.one);
        setButtonListeners(button);
        button = (ImageButton) findViewById(R.id.two);
        setButtonListeners(button);
        button = (ImageButton) findViewById(R.id.three);
        setButtonListeners(button);
        button = (ImageButton) findViewById(R.id.four);
        setButtonListeners(button);
        button = (ImageButton) findViewById(R.id.five);
        setButtonListeners(button);
        button = (ImageButton) findViewById(R.id.six);
        setButtonListeners(button);
        button = (ImageButton) findViewById(R.id.seven);
        setButtonListeners(button);
        button = (ImageButton) findViewById(R.id.eight);
        setButtonListeners(button);
        button = (ImageButton) findViewById(R.id.nine);
        setButtonListeners(button);
        button = (ImageButton) findViewById(R.id.zero);
        setButtonListeners(button);
        button = (ImageButton) findViewById(R.id.pound);
        setButtonListeners(button);
        button = (ImageButton) findViewById(R.id.star);
        setButtonListeners(button);

        // The call and IP keys are kept in fields because updateT9Keyboard and the IP toggle
        // change their image and selected state.
        mButton_call = (ImageButton) findViewById(R.id.button_call);
        setButtonListeners(mButton_call);
        button = (ImageButton) findViewById(R.id.button_clear);
        setButtonListeners(button);
        button = (ImageButton) findViewById(R.id.add_contact);
        setButtonListeners(button);
        mButton_IP = (ImageButton) findViewById(R.id.ip_call);
        setButtonListeners(mButton_IP);
        
	}
	private void setButtonListeners(ImageButton button) {
		// Every key shares one click listener and one long-click listener, each of which switches
		// on the view id.
		button.setOnClickListener(T9KeyboardOnClickListener);
		button.setOnLongClickListener(T9KeyboardOnLongClickListener);
	}
	View.OnLongClickListener T9KeyboardOnLongClickListener = new View.OnLongClickListener() {
        public boolean onLongClick(View view) {
            // Stays true for keys that have a long-press action. Returning false, as star, pound,
            // add_contact and ip_call do, leaves the press to be handled as an ordinary click.
            boolean handled = true;
            switch (view.getId()) {
                // Long-pressing 1 to 9 fills in that key's speed-dial number, but only while
                // nothing is typed.
                case R.id.one: {
                	fillSpeedDialNumber('1');
                    break;
                }
                case R.id.two: {
                	fillSpeedDialNumber('2');
                    break;
                }
                case R.id.three: {
                	fillSpeedDialNumber('3');
                    break;
                }
                case R.id.four: {
                	fillSpeedDialNumber('4');
                	
                    break;
                }
                case R.id.five: {
                	fillSpeedDialNumber('5');
                	
                    break;
                }
                case R.id.six: {
                	fillSpeedDialNumber('6');
                    break;
                }
                case R.id.seven: {
                	fillSpeedDialNumber('7');
                    break;
                }
                case R.id.eight: {
                	
                	fillSpeedDialNumber('8');
                    break;
                }
                case R.id.nine: {
                    
                	fillSpeedDialNumber('9');
                    break;
                }
                case R.id.zero: {
                	
                	// Long-pressing 0 types '+' without a tone.
                	addChar('+');
                    break;
                }
                case R.id.button_call: {
                	if(TextUtils.isEmpty(queryString)) {
            			// Recalls the last called number only when the query is empty. A non-empty
            			// result is shown and searched, and the call still needs a separate press.
            			queryString = BasicUtils.getLastCallNumber(T9SearchContactsListActivity.this);
            			if(queryString.length() > 0) {
            				mNumEdit.setText(queryString);
            	    		mSearchEngine.query(queryString);
            			}
                	}
            		
                	break;
                }
                
                case R.id.button_clear:{
                	// With the pad hidden, a long clear behaves like Back; with it showing, it
                	// wipes the whole query at once.
                	if(dialpad.getVisibility() == View.GONE) {
                		dispatchKeyEvent(new KeyEvent(129, 130));
                	}else {
                		queryString = "";
                		mNumEdit.setText(queryString);
                		mSearchEngine.query(queryString);
                	}
                	
                	break;
                }
                default: {
                    handled = false;
                    break;
                }
            }
            return handled;
       }
    };
    private void fillSpeedDialNumber(char c) {
    	if(TextUtils.isEmpty(queryString)) {
			// Returns at once when digits are already typed. An unset speed-dial number comes back
			// null and becomes "", which leaves the field and the search untouched.
			queryString = SettingsUtil.getSpeedDialNumber(T9SearchContactsListActivity.this, c);  
			if(queryString == null) queryString = "";
			if(queryString.length() > 0) {
				mNumEdit.setText(queryString);
	    		mSearchEngine.query(queryString);
			}
    	}
    }
	View.OnClickListener T9KeyboardOnClickListener = new View.OnClickListener() {
        public void onClick(View view) {
		   
		    switch (view.getId()) {
		        case R.id.one: {
		            // Each digit key plays its matching DTMF tone, then appends its character.
		            playFeedback(ToneGenerator.TONE_DTMF_1);
		            addChar('1');
		            break;
		        }
		        case R.id.two: {
		            playFeedback(ToneGenerator.TONE_DTMF_2);
		            addChar('2');
		            break;
		        }
		        case R.id.three: {
		            playFeedback(ToneGenerator.TONE_DTMF_3);
		            addChar('3');
		            break;
		        }
		        case R.id.four: {
		            playFeedback(ToneGenerator.TONE_DTMF_4);
		            addChar('4');
		            break;
		        }
		        case R.id.five: {
		            playFeedback(ToneGenerator.TONE_DTMF_5);
		            addChar('5');
		            break;
		        }
		        case R.id.six: {
		            playFeedback(ToneGenerator.TONE_DTMF_6);
		            addChar('6');
		            break;
		        }
		        case R.id.seven: {
		            playFeedback(ToneGenerator.TONE_DTMF_7);
		            addChar('7');
		            break;
		        }
		        case R.id.eight: {
		            playFeedback(ToneGenerator.TONE_DTMF_8);
		            addChar('8');
		            break;
		        }
		        case R.id.nine: {
		            playFeedback(ToneGenerator.TONE_DTMF_9);
		            addChar('9');
		            break;
		        }
		        case R.id.zero: {
		            playFeedback(ToneGenerator.TONE_DTMF_0);
		            addChar('0');
		            break;
		        }
		        case R.id.star: {
		            playFeedback(ToneGenerator.TONE_DTMF_S);
		            addChar('*');
		            break;
		        }
		        case R.id.pound: {
		            playFeedback(ToneGenerator.TONE_DTMF_P);
		            addChar('#');
		            break;
		        }
		        case R.id.button_call: {
		        	// A short press with nothing typed does nothing; a long press on the same key
		        	// recalls the last number instead.
		        	if(queryString.length() > 0) {
			        	BasicUtils.startCall(T9SearchContactsListActivity.this, queryString);
			        	
		        	}
	        		break;
		        }
		        case R.id.add_contact: {
		        	
		        	// With digits typed, it opens insert-or-edit with the number filled in; with
		        	// none, it opens an empty new-contact form.
		        	if(!TextUtils.isEmpty(queryString)) {
		        		Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
		            	intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
		            	intent.putExtra(ContactsContract.Intents.Insert.PHONE, queryString);
		            	startActivity(intent);
		        	} else {
		        		Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION,
		                	ContactsContract.Contacts.CONTENT_URI);
		        		startActivity(intent);
		        	}
		        	
		            break;
		        }
		        case R.id.ip_call: {
		        	// Flips the selected state and stores the new value, so the setting and the
		        	// button agree.
		        	boolean bIPCallUIEnabled = !mButton_IP.isSelected();
		    		
		    		SettingsUtil.setIPCallUIEnabled(T9SearchContactsListActivity.this, bIPCallUIEnabled);
		    		mButton_IP.setSelected(bIPCallUIEnabled);
		    		
		            break;
		        }
		        case R.id.button_clear: {
		        	if(queryString.length() > 0) {
		        		
		        		// Drops one character, for example "123" becomes "12", and searches again.
		        		queryString = queryString.substring(0, queryString.length() - 1);
		        		mNumEdit.setText(queryString);
						mSearchEngine.query(queryString);
		        	}
		        	
		        	// Once the query is empty and the pad is hidden, the clear key behaves like
		        	// Back.
		        	if(TextUtils.isEmpty(queryString)) {
		        		if(dialpad.getVisibility() == View.GONE)
		        			dispatchKeyEvent(new KeyEvent(129, 130));
		        	}
		        		
		            break;
		        }
		    }
		     
		    
		  }
    };
    
    /**
     * Appends one character, echoes the query to the field and searches again. Long-press 0 uses
     * it too, and it is public.
     */
    public void addChar(char c) {
    	queryString += c;
    	mNumEdit.setText(queryString);
		mSearchEngine.query(queryString);
    }
    void playFeedback(int i) {
    	// Tone mode plays nothing when the ringer is silent or set to vibrate, or when no
    	// generator exists.
    	if (mFeedback.equals(getResources().getStringArray(R.array.entryvalues_pressed_feedback)[0])) {
    		final AudioManager audioManager =	(AudioManager) getSystemService(Context.AUDIO_SERVICE);
            final int ringerMode = audioManager.getRingerMode();
            if (ringerMode == AudioManager.RINGER_MODE_SILENT
                    || ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                return;
            }
            synchronized (mToneGeneratorLock) {
                if (mToneGenerator == null) {
                    Log.debug(TAG, "playTone: mToneGenerator == null, tone: " + i);
                    return;
                }
                // i is used directly as the tone type.
                mToneGenerator.startTone(i, TONE_LENGTH_MS);
            }
    		
        } else if (mFeedback.equals(getResources().getStringArray(R.array.entryvalues_pressed_feedback)[1])) {
        	// Vibrate mode buzzes for VIBRATE_LENGTH ms.
        	if(mVibrator != null)
            	mVibrator.vibrate(VIBRATE_LENGTH);
        }	
    }

    /**
     * Sets the query and the field but runs no search. It does nothing until initT9Keyboard has
     * found the digits field.
     */
    public void setDialingNumber(String str) {
	    if (mNumEdit != null) {
	    	queryString = str;
	        mNumEdit.setText(queryString);
	    }
	}
	/**
	 * The rows are the engine's currentResult, and reInitData copies its size into mCount.
	 */
	private final class ContactItemListAdapter extends BaseContactItemListAdapter {
        public ContactItemListAdapter(Context context, ContactPhotoLoader photoLoader) {
            super(context, photoLoader, false);
        }

        @Override
        public Object getItem(int position) {
            return mSearchEngine.currentResult.get(position);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ContactData contact = (ContactData) getItem(position);
            boolean hasPhone = false;
            if (contact.phones != null
                    && contact.phones.length > 0) {
                hasPhone = true;
            }
            // The base class builds or reuses the row view, and this method then overwrites its
            // name and data text.
            ContactListItemView v = (ContactListItemView) super.getView(position, convertView, parent);
            
            String displayName = contact.name;
            
            TextView nameView = v.getNameTextView();
            // SPANNABLE lets the text be cast to Spannable so highlight spans can be set on it in
            // place.
            nameView.setText(displayName, TextView.BufferType.SPANNABLE);
            Spannable name = (Spannable) nameView.getText();
            boolean matchName = true; 
            // matchName stays true when nothing is typed; otherwise it holds whether
            // dohighlightContact found the query in the name.
            if(!TextUtils.isEmpty(queryString)) {
                matchName = dohighlightContact(name, contact, queryString);
            }
            
           
            if (contact.phones != null && contact.phones.length > 0) {
            	TextView dataView = v.getDataView();
            	boolean find = false;
            	StringBuilder sb = new StringBuilder();
        		// phoneHighlight fills sb with the number to show and returns the matched range.
        		// For example, start 3 and length 2 highlight characters 3 and 4; a start of -1 or
        		// a length of 0 falls back to the first number without a highlight.
        		HighlightPosition hl = contact.phoneHighlight(sb, queryString);
        		if(hl.start != -1  && hl.length > 0) {
        				dataView.setText(sb.toString(), TextView.BufferType.SPANNABLE);
        				Spannable text = (Spannable) dataView.getText();
        				highlightStr(text, hl.start, hl.start + hl.length);
        				find = true;
        		}
        		if(!find) {
        			dataView.setText(contact.phones[0]);
        		}
            }
            if(mDisplayCallButton && hasPhone) {
            	// If the name matched, or there is only one number, every number goes to the call
            	// button. Otherwise only numbers holding the typed digits go, so phones {"555123",
            	// "888"} with query "12" offer just "555123".
            	if(matchName || contact.phones.length == 1 ) {
            		v.showCallButton(android.R.id.button1, contact.phones);
            	}else {
            		// Only offer the numbers that match the typed digits
            		ArrayList<String> l = new ArrayList<String>();
        			for(int i = 0; i < contact.phones.length; i++) {
        				if(contact.phones[i].contains(queryString))	l.add(contact.phones[i]);
        			}
        			String[] t = new String[l.size()];
        			l.toArray(t);
        			v.showCallButton(android.R.id.button1, t);
            	}
            }else {
            	// Rows without a phone, or calls with the call button turned off, show no call
            	// button.
            	v.hideCallButton();
            }
            
            return v;
        }

        @Override
        protected void reInitData() {
        	// This list has no favourites section, so mFavCount is zero, and a null engine result
        	// counts as an empty list.
        	currentQueryType = mSearchEngine.currentQueryType;
            mFavCount = 0;
            if( mSearchEngine.currentResult == null) {
                mCount = 0;
            }else {
                mCount = mSearchEngine.currentResult.size();
            }
        }
    }
}
