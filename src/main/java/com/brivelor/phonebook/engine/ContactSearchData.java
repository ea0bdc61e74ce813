/*
 * Plain holder pairing a contact with one string value and a numeric id.
 */
package com.brivelor.phonebook.engine;

public class ContactSearchData {
	public ContactData contact = null;
	public String  data = null;
	public long id = 0;
}
