/*
 * One raw contact's row id with its account name and type.
 */
package com.brivelor.phonebook.engine;

public class RawContact {
	public long id;
	public String account_name;
	public String account_type;
}
