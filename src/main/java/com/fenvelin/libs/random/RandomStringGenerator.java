package com.fenvelin.libs.random;

import java.math.BigInteger;

/**
 * A generator of random strings.<br/>
 * This util generates tokens from a length value and a character set. 
 * @see RandomStringGeneratorProvider to have implementation.
 */
public interface RandomStringGenerator {
  
    /**
     * Generate and return a new random String.
     * @return the random String
     */
    String nextString();
    
    /**
     * Length of every string returned by nextString.
     */
    int getLength();
    
    String getSymbols();

    /**
     * See the core implementation for the formula.
     */
    BigInteger inverseCollisionProbality(int length);
	
}
