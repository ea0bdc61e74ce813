/*
 * Orders contacts by the first reading of each pinyin position in turn, using compareString. When
 * all shared positions tie, it compares names with the default-locale Collator.
 */
package com.brivelor.phonebook.engine;

import java.text.Collator;
import java.util.Comparator;

public class ContactDataComparator implements Comparator<ContactData> {
	public static final String TAG = "ContactDataComparator";
	
	private static final Collator sCollator = Collator.getInstance();
	
	static public final ContactDataComparator INSTANCE = new ContactDataComparator();
	@Override
	public int compare(ContactData c1, ContactData c2) {
		String[][] p1 = c1.pinyin;
		String[][] p2 = c2.pinyin;
		// Compares only the positions both contacts have, so when one contact's readings are a
		// prefix of the other's, this loop ties and the name decides.
		for(int i=0;i<p1.length && i<p2.length;i++){
			int ret = compareString(p1[i][0], p2[i][0]);
			if(ret != 0){
			    return ret;
			}
		}
		
		return sCollator.compare(c1.name, c2.name);
	}
    /**
     * 首字母为小写字母的字符串排在首字母不是小写字母的字符串之前，其余情况按 Collator 比较
     */
    public int compareString(String str1, String str2) {
        if (Character.isLowerCase(str1.charAt(0)) &&
                !Character.isLowerCase(str2.charAt(0))) {
            return -1;
        } else if (Character.isLowerCase(str2.charAt(0)) &&
                !Character.isLowerCase(str1.charAt(0))) {
            return 1;
        }
        return sCollator.compare(str1, str2);
    }
}
