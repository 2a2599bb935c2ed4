/*
 * Builds random strings of a fixed length drawn from sixteen symbols, the digits and the letters a
 * to f.
 */
package com.fenvelin.libs.utils;

import java.util.Random;

public class RandomAlphaNumericString {

    public static final int DEFAULT_COUNT = 8;

    private static char[] symbols;

    private final Random random = new Random();

    private final char[] buf;

    static {
        StringBuilder tmp = new StringBuilder();
        for (char ch = '0'; ch <= '9'; ++ch)
            tmp.append(ch);
        for (char ch = 'a'; ch <= 'f'; ++ch)
            tmp.append(ch);
        symbols = tmp.toString().toCharArray();
    }

    /**
     * Length must be at least one; the no-argument constructor uses eight.
     */
    public RandomAlphaNumericString(int length) {
        if (length < 1) {
            throw new IllegalArgumentException("length < 1: " + length);
        }
        // The buffer is reused and fully overwritten on every nextString call before being copied
        // into a new String.
        this.buf = new char[length];
    }

    public RandomAlphaNumericString() {
        this(DEFAULT_COUNT);
    }

    public String nextString() {
        for (int idx = 0; idx < buf.length; ++idx)
            buf[idx] = symbols[random.nextInt(symbols.length)];
        return new String(buf);
    }

}
