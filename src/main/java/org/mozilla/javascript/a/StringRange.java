package org.mozilla.javascript.a;

/** A view of a range of characters within a string. */
public class StringRange {
	/**
	 * The fields are package-private and are never checked against the string.
	 */
	String value;
    int offset;
    int length;
    
    public StringRange() {
    	
    }
    
    /**
     * Views the whole string; throws on null.
     */
    public StringRange(String value) {
		this.value = value;
		this.offset = 0;
		this.length = value.length();
	}

    /**
     * No bounds checks happen here. A bad offset or length throws only when toString runs.
     */
    public StringRange(String value, int offset, int length) {
	this.value = value;
	this.offset = offset;
	this.length = length;
    }
 
    @Override
    public String toString() {
		// Null string yields empty text; otherwise characters from offset up to offset+length,
		// e.g. offset=2, length=3 covers indexes 2 to 4.
		return value == null ? "" : value.substring(offset, offset + length);
	}
    
    /**
     * Its value is null, so its text is empty.
     */
    public static final StringRange EMPTY = new StringRange();
}
