/*
 * Generates random strings of a fixed length from the 36 characters 0-9 and a-z, refilling one
 * char buffer per instance. The static instance method caches one shared generator and replaces it
 * whenever a different length is requested.
 */
package com.fenvelin.libs.util.dialogs;

import java.util.Random;

public class RandomString {     
    
    private static final char[] symbols;
    
    private static RandomString _instance;
    
    static {
    	StringBuilder tmp = new StringBuilder();
        for (char ch = '0'; ch <= '9'; ++ch) tmp.append(ch);
        for (char ch = 'a'; ch <= 'z'; ++ch) tmp.append(ch);
        symbols = tmp.toString().toCharArray();
    }
    
    public static synchronized RandomString instance(int length) {
    	// Calling instance(8) and then instance(12) discards the length-8 generator, so callers
    	// that alternate lengths get a new one each time.
    	if(_instance == null || length != _instance.getLength()) {
    		_instance = new RandomString(length);
    	}
    	return _instance;
    }
    
    private final Random random = new Random();
    private final char[] buf;
    
    public RandomString(int length) {
        if (length < 1) throw new IllegalArgumentException("length < 1: " + length);
        buf = new char[length];
    }
    
    public final int getLength() {
    	return buf.length;
    }
    /**
     * Synchronized because buf is shared; new String copies the buffer, so later calls do not
     * alter strings already returned.
     */
    public synchronized String nextString() {
        for (int idx = 0; idx < buf.length; ++idx) 
            buf[idx] = symbols[random.nextInt(symbols.length)];
        return new String(buf);
    }
}
