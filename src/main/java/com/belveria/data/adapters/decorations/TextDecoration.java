/*
 * Empty class with only a no-argument constructor; it holds no state.
 */
package com.belveria.data.adapters.decorations;

public class TextDecoration {
	
	public TextDecoration(){
		
	}
}
