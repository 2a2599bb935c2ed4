/*
 * Checks how BaseDataManager hands results to its listeners. A small subclass exposes the
 * protected warnSuccess, warnError and warnInfo calls. A recorder listener keeps every event it is
 * told, with its code, data and manager. Deliveries are posted to the main looper, so each test
 * idles the Robolectric main looper before it looks at the recorder, and nothing has arrived
 * before that.
 */
package com.fenvelin.libs.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseDataManagerTest {

	private static class Manager extends BaseDataManager {
		@Override
		public String getDataManagerName() {
			// Required by BaseDataManager; the tests never read the name.
			return "test";
		}

		void succeed(int requestCode, Object data) {
			warnSuccess(requestCode, data);
		}

		void fail(int requestCode, Exception e) {
			warnError(requestCode, e);
		}

		void inform(int requestCode, Object data) {
			warnInfo(requestCode, data);
		}
	}

	private static class Recorder implements DataManagerListener {
		/**
		 * Holds each event as a "kind code" string in arrival order, so the tests can check both
		 * the count and the order.
		 */
		final List<String> events = new ArrayList<>();
		/**
		 * Overwritten by every event, so after several events it holds the data or exception of
		 * the last one.
		 */
		Object lastData;
		DataManager lastManager;

		@Override
		public void onRequestSuccess(DataManager dataManager, int requestCode, Object result) {
			events.add("success " + requestCode);
			lastData = result;
			lastManager = dataManager;
		}

		@Override
		public void onRequestFailed(DataManager dataManager, int requestCode, Exception exception) {
			events.add("failed " + requestCode);
			lastData = exception;
			lastManager = dataManager;
		}

		@Override
		public void onRequestInfo(DataManager dataManager, int requestCode, Object info) {
			events.add("info " + requestCode);
			lastData = info;
			lastManager = dataManager;
		}
	}

	@Test
	public void resultsReachTheListenersOnTheMainThreadOnce() {
		Manager manager = new Manager();
		Recorder recorder = new Recorder();
		manager.addListener(recorder);
		// A listener added twice is told once.
		manager.addListener(recorder);

		manager.succeed(5, "result");
		// Posted to the main thread: nothing yet.
		assertEquals(0, recorder.events.size());
		// Runs the posted delivery. Afterwards the recorder must hold exactly one event, even
		// though the listener was added twice.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, recorder.events.size());
		assertEquals("success 5", recorder.events.get(0));
		assertEquals("result", recorder.lastData);
		assertSame(manager, recorder.lastManager);
	}

	@Test
	public void errorsAndInformationReachTheListeners() {
		Manager manager = new Manager();
		Recorder recorder = new Recorder();
		manager.addListener(recorder);
		Exception error = new Exception("boom");

		// Both calls are posted before the looper runs, and the event order shows they are
		// delivered in the order they were posted.
		manager.fail(7, error);
		manager.inform(8, 42);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2, recorder.events.size());
		assertEquals("failed 7", recorder.events.get(0));
		assertEquals("info 8", recorder.events.get(1));
		// inform boxes 42 to an Integer, and it comes back equal as the data of the last event.
		assertEquals(42, recorder.lastData);
	}

	@Test
	public void aRemovedListenerIsNoLongerTold() {
		Manager manager = new Manager();
		Recorder recorder = new Recorder();
		manager.addListener(recorder);
		manager.removeListener(recorder);

		// Idling after a succeed shows the removal worked: a listener that was still held would
		// have been told by now.
		manager.succeed(1, null);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(0, recorder.events.size());
	}
}
