/*
 * Holds one displayed contact group: title, id, and parallel lists of merged provider row ids with
 * each row's account name and type.
 */
package com.brivelor.phonebook.engine;

import java.util.ArrayList;

public class GroupData {
		public String title;
		public ArrayList<Integer> ids;
		public ArrayList<String> account_names;
		public ArrayList<String> account_types;
		
		public int id;
		
		public GroupData()
		{
			ids = new ArrayList<Integer>();
			account_names = new ArrayList<String>();
			account_types = new ArrayList<String>();
			id = 0;
		}
		
	}
