package com.fenvelin.libs.random;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

/**
 * A generator of random strings.
 * <p>Each generated string has a fixed length and is built from a given set of symbols.
 * <p>This class is not synchronized; use {@link RandomStringGeneratorProvider} for a synchronized instance.
 */
public class RandomStringCore{
	 
	/** The decimal digits. */
    public static final String DIGITS = "0123456789";
	
	/** The upper case latin letters. */
    public static final String UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    
    /** The lower case latin letters. */
    public static final String LOWER = UPPER.toLowerCase(Locale.ROOT);

    /** Upper case letters, lower case letters and digits. */
    public static final String ALPHANUM = UPPER + LOWER + DIGITS;

    /**
     * Shared by every call to nextString; with a fixed seed the output sequence repeats.
     */
    private final Random random;

    private final char[] symbols;

    /**
     * Reused buffer of the fixed output length, so one instance must not run nextString on two
     * threads at once.
     */
    private final char[] buf;

    /**
     * Create a generator.
     * @param length the length of generated strings
     * @param random the source of randomness
     * @param symbols a String with the set of symbols to use
     * @throws IllegalArgumentException if length is smaller than 1 or symbols 
     * length is smaller than 2.
     */
    RandomStringCore(int length, Random random, String symbols) {
        if (length < 1) throw new IllegalArgumentException();
        // Fewer than two symbols would make every string identical.
        if (symbols.length() < 2) throw new IllegalArgumentException();
        this.random = Objects.requireNonNull(random);
        this.symbols = symbols.toCharArray();
        this.buf = new char[length];
    }

    /**
     * Create a generator with alphabet and digits.
     * @param length the length of generated strings
     * @param random the source of randomness
     * @throws IllegalArgumentException if length is smaller than 1
     */
    RandomStringCore(int length, Random random) {
        this(length, random, ALPHANUM);
    }
    
    /**
     * Create a generator with a secure random number.
     * @param length the length of generated strings
     * @throws IllegalArgumentException if length is smaller than 1
     */
    RandomStringCore(int length) {
        this(length, new SecureRandom());
    }
    
    /**
     * Create a generator with 21 length strings.
     */
    RandomStringCore() {
        this(21);
    }

    /**
     * Generate and return a new random String.
     * @return the random String
     */
    String nextString(){
        // Each position draws uniformly from symbols, so a symbol listed twice is twice as likely.
        for (int idx = 0; idx < buf.length; ++idx)
            buf[idx] = symbols[random.nextInt(symbols.length)];
        // A new String copies the buffer, so the next call cannot change a string already
        // returned.
        return new String(buf);
    }

    public int getLength() {
		return buf.length;
	}

	public String getSymbols() {
		return new String(symbols);
	}
	
	/**
	 * Returns 2 * symbols^length / n^2 with integer division, n being the argument; for 62
	 * symbols, length 2 and n = 10, that is 2 * 3844 / 100 = 76.
	 */
	public BigInteger inverseCollisionProbality(int length){
		return new BigInteger("2").multiply(
				new BigInteger(new Integer(this.symbols.length).toString()).pow( this.buf.length))
				.divide(new BigInteger(new Integer(length).toString()).pow(2));
	}
}
