/*
 * Runs a command with Runtime.exec and logs each line of its standard output through GLog. It then
 * waits for the process and returns the exit code.
 */
package com.fenvelin.libs.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ProcessUtils {
	
	public static int executeSystemCommandBlocking(String command) {
		// -9999 is returned when exec or reading throws an IOException, or when the wait is
		// interrupted.
		int exitValue = -9999;
		try {
			GLog.v("EXECUTING SYSTEM COMMAND : "+command);
			Process pr = Runtime.getRuntime().exec(command);
			
			//try to read output of command
			InputStream stdin = pr.getInputStream();
			InputStreamReader isr = new InputStreamReader(stdin);
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			GLog.v("-- OUTPUT FROM COMMAND ---");
			// Standard output is read to its end before waitFor, and standard error is never read.
			while ( (line = br.readLine()) != null)
				GLog.v(line);
			GLog.v("-- END OUTPUT FROM COMMAND ---");
			
			
			try {
				exitValue = pr.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			GLog.v("COMMAND PROCESS EXITVALUE: "+exitValue);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return exitValue;
	}
	
}
