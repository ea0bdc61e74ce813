/*
 * Feeds a list of group titles, one TextView per row, from the static GroupHelper.groups list;
 * every call reads that list afresh, so rows follow whatever it holds at the time.
 */
package com.brivelor.phonebook;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivelor.phonebook.engine.GroupHelper;

public class GroupsAdapter extends BaseAdapter
{
	public static final String TAG = "GroupsAdapter";
	
	private Context mContext;
	
    public GroupsAdapter( Context context) {
    	mContext = context;
    }
    
	public int getCount() {
		return GroupHelper.groups.size();
	}
	
	public Object getItem(int position) {
		return GroupHelper.groups.get(position);
	}
	
	/**
	 * The row id is the group's own id field, not its position.
	 */
	public long getItemId(int position) {
		return GroupHelper.groups.get(position).id;
	}
	
    public View getView(int position, View convertView, 
    		ViewGroup parent) {
    	
    	TextView v;
    	
    	// A recycled row is reused and only its text is replaced.
    	if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = (TextView) inflater.inflate(R.layout.group_list_item, parent, false);
		} else {
			v = (TextView) convertView;
		}
    	
    	v.setText(GroupHelper.groups.get(position).title);
    	
    	return v;
	}
}
