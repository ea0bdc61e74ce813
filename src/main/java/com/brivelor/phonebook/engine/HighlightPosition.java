/*
 * Holds the start and length of a highlighted span, -1 when unset.
 */
package com.brivelor.phonebook.engine;

public class HighlightPosition {
    public int start = -1;
    public int length = -1;	

    public String toString(){
    	return "start: "+start+", length: "+length;
    }
}
