package org.mozilla.javascript.a;

/** A view of a range of characters within a string. */
public class k_2 {
	String a;
    int b;
    int c;
    
    public k_2() {
    	
    }
    
    /**
     * Views the whole string; throws on null.
     */
    public k_2(String value) {
		this.a = value;
		this.b = 0;
		this.c = value.length();
	}

    public k_2(String value, int offset, int length) {
	this.a = value;
	this.b = offset;
	this.c = length;
    }
 
    @Override
    public String toString() {
		// Null string yields empty text; otherwise characters from b up to b+c, e.g. b=2, c=3
		// covers indexes 2 to 4.
		return a == null ? "" : a.substring(b, b + c);
	}
    
    public static final k_2 d = new k_2();
}
