/*
 * Holds one contact's searchable data and decides whether typed input matches it. Each pinyin row
 * lists the alternative readings for one position of the name, and genT9 turns these into t9 rows
 * of the same shape. pinyinMatch and t9Match both use tryMatch, which picks one reading per row,
 * and then arrayMatches, which checks whether the input can be built from prefixes of the chosen
 * readings.
 */
package com.brivelor.phonebook.engine;

import java.util.LinkedList;
import java.util.List;

/**
 * the search unit of contact
 * 
 */
public class ContactData {
	public long id;
	public String name;
	/**
	 * Holds one row per name position, and each row holds that position's alternative readings.
	 */
	public String[][] pinyin = null;
	public String[][] t9 = null;
	public String[] phones = null;
	public long photoId=0;
	public Integer[] groups=null;
	public boolean isFav = false;

	public  String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("ID:");
		sb.append(id);
		sb.append("\tName:");
		sb.append(name);
		if(pinyin!=null){
			sb.append("\tPinyin:");
			for(int i=0;i<pinyin.length;i++){
				if(i>0) sb.append('\t');
				String[] s = pinyin[i];
				sb.append('[');
				for(int j=0;j<s.length;j++){
					if(j>0)sb.append(' ');
					sb.append(s[j]);
				}
				sb.append(']');
			}
		}
		if(t9!=null){
			sb.append("\tT9:");
			for(int i=0;i<t9.length;i++){
				if(i>0) sb.append('\t');
				String[] s = t9[i];
				sb.append('[');
				for(int j=0;j<s.length;j++){
					if(j>0)sb.append(' ');
					sb.append(s[j]);
				}
				sb.append(']');
			}
		}
		if(phones!=null){
			sb.append("\tPhone:");
			for(int i=0;i<phones.length;i++){
				if(i>0) sb.append('\t');
				sb.append('[');
				sb.append(phones[i]);
				sb.append(']');
			}
		}
		if(groups!=null){
			sb.append("\tGroup:");
			for(int i=0;i<groups.length;i++){
				if(i>0) sb.append('\t');
				sb.append('[');
				sb.append(groups[i]);
				sb.append(']');
			}
		}
		return sb.toString();
	}
	
	/**
	 * Builds t9 row by row from pinyin, so it must run after pinyin is set; when pinyin is null,
	 * t9 is left as it was.
	 */
	public void genT9() {
		if (pinyin != null) {
			t9 = new String[pinyin.length][];
			for (int i = 0; i < pinyin.length; i++) {
				t9[i] = new String[pinyin[i].length];
				for(int j=0;j<pinyin[i].length;j++){
					t9[i][j] = HanziToPinyin.convertPinyinToNumber(pinyin[i][j]);
				}
			}
		}
	}
	
	public boolean t9Match(String input) {
		if(t9 == null || t9.length == 0) return false;
		String[] data = new String[t9.length];
		return tryMatch(t9, data, 0, input);
	}
	
	public boolean pinyinMatch(String input) {
		if(pinyin == null || pinyin.length == 0) return false;
		String[] data = new String[pinyin.length];
		return tryMatch(pinyin, data, 0, input);
	}
	
	public boolean numberMatch(String input){
		if(phones != null){
			for(int i=0;i<phones.length;i++){
				if(phones[i].contains(input)) return true;
			}
			return false;
		}else{
			return false;
		}
	}
	
	/**
	 * Returns offset plus the length of the common prefix of src and input, so a mismatch on the
	 * first character gives offset; for example, src "zhang", input "zs" and offset 0 give 1.
	 */
	private static int findLongestMatch(String src,String input, int offset) {
		int ret = 0;
		for (int i = 0; i < src.length() && i < input.length(); i++) {
			if (src.charAt(i) != input.charAt(i)) {
				ret = offset + i;
				break;
			}
			if (i == src.length() - 1 || i == input.length() - 1) {
				ret = offset + i + 1;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * lastMatch is how far into input the readings so far can reach, and each reading may continue
	 * from any position from 0 to lastMatch. For ["zhang","san"] and "zs", the first reading
	 * reaches 1 and the second, starting at 1, reaches 2, which equals the length, so the data
	 * matches. An empty input matches any non-empty data.
	 */
	private static boolean arrayMatches(String[] data, String input) {
		if (data == null || data.length == 0)
			return false;
		int lastMatch = 0;
		for (int i = 0; i < data.length; i++) {
			int max = 0;
			for (int j = 0; j <= lastMatch; j++) {
				int index =  findLongestMatch(data[i], input.substring(j), j);
				if(index > max) max = index;
			}
			lastMatch = max;
			if (lastMatch == input.length())
				return true;
		}
		return false;
	}
	
	/**
	 * Searches depth-first over every combination of one reading per row and stops at the first
	 * combination that matches; a row with no readings makes the result false.
	 */
	private static boolean tryMatch(String[][] tables,
			String[] data, int offset, String input) {
		if (offset != data.length) {
			for (int i = 0; i < tables[offset].length; i++) {
				data[offset] = tables[offset][i];
				if (tryMatch(tables, data, offset + 1, input))
					return true;
			}
			return false;
		} else {
			return arrayMatches(data, input);
		}
	}


	/**
	 * get the highlight position for the matching phone number
	 * @param ret storing the phone number with highlight
	 * @param key the search key
	 * @return the highlight position
	 */
	public HighlightPosition phoneHighlight(StringBuilder ret,String key) {
		HighlightPosition hl = new HighlightPosition();
		// Takes the first phone that contains key; if none does, start keeps indexOf's -1 and ret
		// is left unchanged.
		for (String phone : phones) {
			hl.start = phone.indexOf(key);
			if (hl.start >= 0) {
				hl.length = key.length();
				ret.append(phone);
				break;
			}
		}
		return hl;
	}

	/**
	 * Lists the index of each Chinese character and the start of each run of other non-space
	 * characters. If the name ends inside such a run, that run's start is added again, so "Li
	 * Ming" gives [0, 3, 3].
	 */
	public List<Integer> getPinYinOffset(){
		List<Integer> list =new LinkedList<Integer>();
		int pos = -1;
		int strLen = this.name.length();
		for(int i=0;i<strLen;i++){
			char ch = this.name.charAt(i);
			if(HanziToPinyin.isChinese(ch)){
				if(pos!=-1)pos=-1;
				list.add(i);
			}else if(Character.isSpaceChar(ch)){
				if(pos!=-1)pos=-1;
			}else{
				if(pos==-1){
					list.add(i);
					pos=i;
				}
			}
		}
		if(pos!=-1){
			list.add(pos);
		}
		return list;
	}
}
