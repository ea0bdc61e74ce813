package com.brivelor.phonebook.engine;

import android.content.Context;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

/**
 * Turns a name into its pinyin entries, one per Chinese character and one per run of other
 * non-space characters, in the order ContactData.getPinYinOffset() walks the name.
 */
public class HanziToPinyin {

    /** Phone keys of the letters a to z. */
    private static final String T9_KEYS = "22233344455566677778889999";

    private static final HashMap<Character, String[]> sCache = new HashMap<Character, String[]>();

    private static final HanyuPinyinOutputFormat sFormat = new HanyuPinyinOutputFormat();
    static {
        sFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        sFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        sFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * A Chinese character gets all its distinct readings, so a polyphone matches either way; a
     * character pinyin4j doesn't know stands for itself. Never returns an empty result.
     */
    public static String[][] getPinyin(String name, Context context) {
        ArrayList<String[]> entries = new ArrayList<String[]>();
        StringBuilder run = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            if (isChinese(ch) || Character.isSpaceChar(ch)) {
                if (run.length() > 0) {
                    entries.add(new String[] { run.toString().toLowerCase() });
                    run.setLength(0);
                }
                if (isChinese(ch)) {
                    entries.add(readings(ch));
                }
            } else {
                run.append(ch);
            }
        }
        if (run.length() > 0) {
            entries.add(new String[] { run.toString().toLowerCase() });
        }
        if (entries.isEmpty()) {
            entries.add(new String[] { "#" });
        }
        return entries.toArray(new String[entries.size()][]);
    }

    private static synchronized String[] readings(char ch) {
        String[] res = sCache.get(ch);
        if (res == null) {
            String[] all = null;
            try {
                all = PinyinHelper.toHanyuPinyinStringArray(ch, sFormat);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
            }
            LinkedHashSet<String> distinct = new LinkedHashSet<String>();
            if (all != null) {
                for (String s : all) {
                    if (s.length() > 0) distinct.add(s);
                }
            }
            if (distinct.isEmpty()) distinct.add(String.valueOf(ch));
            res = distinct.toArray(new String[distinct.size()]);
            sCache.put(ch, res);
        }
        return res;
    }

    /**
     * Letters become their phone keys (abc 2 ... wxyz 9); other characters are kept.
     */
    public static String convertPinyinToNumber(String pinyin) {
        StringBuilder sb = new StringBuilder(pinyin.length());
        for (int i = 0; i < pinyin.length(); i++) {
            char c = Character.toLowerCase(pinyin.charAt(i));
            sb.append(c >= 'a' && c <= 'z' ? T9_KEYS.charAt(c - 'a') : pinyin.charAt(i));
        }
        return sb.toString();
    }

    public static boolean isChinese(char ch) {
        return ch >= '\u4e00' && ch <= '\u9fa5';
    }

    /**
     * Drops the readings cached by getPinyin.
     */
    public static synchronized void release() {
        sCache.clear();
    }
}
