/*
 * Builds a ContactData from a name as the app does, then checks its pinyin readings, the T9 digits
 * derived from them, and which typed letters or digits match.
 */
package com.brivelor.phonebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivelor.phonebook.engine.ContactData;
import com.brivelor.phonebook.engine.HanziToPinyin;

import org.junit.Test;

import java.util.Arrays;

/**
 * The pinyin and T9 rules that search and the lists rest on.
 */
public class MatchingTest {

    /**
     * pinyin is filled before genT9, and the expected T9 digits follow the pinyin letter by
     * letter: zhang gives 94264.
     */
    private static ContactData contact(String name) {
        ContactData c = new ContactData();
        c.name = name;
        c.pinyin = HanziToPinyin.getPinyin(name, null);
        c.genT9();
        return c;
    }

    @Test
    public void polyphoneMatchesEitherReading() {
        ContactData c = contact("重庆");
        assertEquals("[[zhong, chong], [qing]]", Arrays.deepToString(c.pinyin));
        // Initials may come from either reading, as c from chong. A full reading may lead, but the
        // letters must keep the name's order, so qz fails.
        assertTrue(c.pinyinMatch("cq"));
        assertTrue(c.pinyinMatch("zhongq"));
        assertFalse(c.pinyinMatch("qz"));
        // c is on key 2 and q on key 7.
        assertTrue(c.t9Match("27"));
    }

    @Test
    public void mixedNameGivesOneEntryPerCharacterAndPerWord() {
        ContactData c = contact("张三 Lee2");
        assertEquals("[[zhang], [san], [lee2]]", Arrays.deepToString(c.pinyin));
        assertEquals("[[94264], [726], [5332]]", Arrays.deepToString(c.t9));
        // Offsets are where each entry starts in the name: 张 at 0, 三 at 1, and Lee2 at 3, past the
        // space.
        assertEquals(Arrays.asList(0, 1, 3), c.getPinYinOffset().subList(0, 3));
        assertTrue(c.pinyinMatch("zsl"));
        assertTrue(c.t9Match("9726"));
        // The second entry, san, starts on key 7, so a second 9 cannot match.
        assertFalse(c.t9Match("99"));
        assertEquals("[[#]]", Arrays.deepToString(HanziToPinyin.getPinyin(" ", null)));
    }
}
