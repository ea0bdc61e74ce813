package com.brivelor.phonebook;

import android.widget.SectionIndexer;

import java.util.Arrays;

/**
 * Sections given by their titles and row counts, laid out one after another.
 */
public class ContactsSectionIndexer implements SectionIndexer {
    private final String[] mSections;
    private final int[] mPositions;

    public ContactsSectionIndexer(String[] sections, int[] counts) {
        mSections = sections;
        mPositions = new int[counts.length];
        int position = 0;
        for (int i = 0; i < counts.length; i++) {
            mPositions[i] = position;
            position += counts[i];
        }
    }

    public Object[] getSections() {
        return mSections;
    }

    public int getPositionForSection(int section) {
        return mPositions[section];
    }

    public int getSectionForPosition(int position) {
        int index = Arrays.binarySearch(mPositions, position);
        // Between two section starts the search answers -(next start) - 1.
        return index >= 0 ? index : -index - 2;
    }
}
