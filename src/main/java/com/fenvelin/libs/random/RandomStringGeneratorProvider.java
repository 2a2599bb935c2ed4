/*
 * Wraps a RandomStringCore in a RandomStringGenerator whose nextString locks the core, since the
 * core refills one shared character buffer on each call. The other methods delegate without
 * locking.
 */
package com.fenvelin.libs.random;

import java.math.BigInteger;
import java.util.Random;

/**
 * Generate instance of @link RandomStringGenerator.
 */
public class RandomStringGeneratorProvider {
	public static final RandomStringGenerator getInstance(int length, Random random, String symbols){
		return new RandomStringGenerator() {
			
			// Built once per getInstance call; it throws IllegalArgumentException when length is
			// below 1 or symbols has fewer than two characters.
			private final RandomStringCore randomStringCore = new RandomStringCore(length, random, symbols);
			
			@Override
			public String nextString() {
				// Without this lock, concurrent callers could overwrite each other's characters in
				// the shared buffer.
				synchronized (randomStringCore) {
					return this.randomStringCore.nextString();
				}
			}
			
			@Override
			public int getLength() {
				return this.randomStringCore.getLength();
			}
			
			@Override
			public String getSymbols() {
				return this.randomStringCore.getSymbols();
			}

			@Override
			public BigInteger inverseCollisionProbality(int length) {
				return this.randomStringCore.inverseCollisionProbality(length);
			}
		};
	}
}
