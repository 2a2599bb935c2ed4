/*
 * Maps numeric levels onto GLog: 0 and 1 log as errors, 2 as a warning, and any other value at
 * verbose level.
 */
package com.fenvelin.libs.util;

@Deprecated
public class DevUtils {

	public static int DEBUG_LEVEL = 1;

	
	@Deprecated
	public static void printLog(int Level, String Msg)
	{
		switch (Level){
			case 0: //errors
				GLog.e(Msg);
				break;
			case 1: //errors
				GLog.e(Msg);
				break;
			case 2: //warnings
				GLog.w(Msg);
				break;
			default: //verbose
				GLog.v(Msg);
				break;
		}

	}
}
