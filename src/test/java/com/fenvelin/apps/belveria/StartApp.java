/*
 * Runs AppStartTest through JUnit from the command line, prints each failure's stack trace to
 * standard output, and exits with 0 when every test passed, 1 otherwise.
 */
package com.fenvelin.apps.belveria;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * Starts the app under Robolectric, as the manifest declares it: the Application, then the launcher
 * activity and the screen it opens. Robolectric starts only through JUnit, so this runs {@link AppStartTest}.
 * Run with: mvn test-compile exec:exec@start
 */
public class StartApp {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(AppStartTest.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
