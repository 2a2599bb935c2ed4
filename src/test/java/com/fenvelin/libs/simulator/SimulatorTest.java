/*
 * Replays synthetic location traces through FlatFileEmulator and a Simulator into an in-memory
 * track writer. Each test then checks what the recorder chosen by the strategy stored. walkTrace
 * builds the flat text, and emulator wraps it as a stream that is replayed without delay. The
 * tests read the writer once simulate() has returned. The last test instead starts a GPX replay on
 * its own thread and checks that stop() ends it.
 */
package com.fenvelin.libs.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvelin.libs.recorder.LocationRecorderDefault;
import com.fenvelin.libs.recorder.writers.MemoryTrackWriter;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class SimulatorTest {

	/** About 5 m of latitude. */
	private static final double STEP = 0.000045;

	/** A flat trace: time|runtime|lat|lng|altitude|speed|bearing|accuracyH, one fix every 5 s, 5 m further north. */
	private static String walkTrace(int fixes) {
		StringBuilder sb = new StringBuilder("#LOCATIONS\n");
		for (int i = 0; i < fixes; i++) {
			// Milliseconds since the first fix; the first column adds it to a fixed epoch base and
			// the second keeps it alone, so i = 2 gives 1700000010000|10000 with latitude
			// 50.00009.
			long t = i * 5000L;
			sb.append(1700000000000L + t).append('|').append(t).append('|')
					.append(50.0 + i * STEP).append("|4.0|120|1.0|0|10\n");
		}
		return sb.append("#MEASURES\n").toString();
	}

	private static FlatFileEmulator emulator(String trace) throws Exception {
		// a multiplier of 0 replays the trace without waiting
		return new FlatFileEmulator(new ByteArrayInputStream(trace.getBytes(StandardCharsets.UTF_8)), 0f);
	}

	@Test
	public void aReplayedWalkIsRecordedByTheDefaultRecorder() throws Exception {
		MemoryTrackWriter writer = new MemoryTrackWriter();
		FlatFileEmulator emulator = emulator(walkTrace(5));

		new Simulator(new SimulatorStrategy(SimulatorStrategy.PROVIDER_DEFAULT), emulator, writer, null).simulate();

		// The five fixes are four 5 m steps apart, which gives the expected 20 m within half a
		// metre.
		assertEquals(5, writer.getAllLocations().size());
		assertEquals(20.0, (Double) writer.getLastMeasure(LocationRecorderDefault.MEASURE_DISTANCE_REGISTERED).getValue(), 0.5);
		assertEquals(15000L, writer.getLastMeasure(LocationRecorderDefault.MEASURE_DURATION).getValue());
	}

	@Test
	public void anUnknownRecorderRecordsNothing() throws Exception {
		MemoryTrackWriter writer = new MemoryTrackWriter();

		new Simulator(new SimulatorStrategy("unknown"), emulator(walkTrace(5)), writer, null).simulate();

		assertTrue(writer.getAllLocations().isEmpty());
	}

	@Test
	public void theReplayStopsAtTheMeasuresMarker() throws Exception {
		MemoryTrackWriter writer = new MemoryTrackWriter();
		// The extra fix comes after the #MEASURES line, so it must not be recorded.
		String trace = walkTrace(1) + "1700000005000|5000|50.1|4.0|120|1.0|0|10\n";

		new Simulator(new SimulatorStrategy(SimulatorStrategy.PROVIDER_DEFAULT), emulator(trace), writer, null).simulate();

		assertEquals(1, writer.getAllLocations().size());
	}

	@Test
	public void stoppingAGpxReplayEndsIt() throws Exception {
		// 1 km northwards, replayed a point every 10 m, a second apart
		File gpx = File.createTempFile("walk", ".gpx");
		gpx.deleteOnExit();
		Files.write(gpx.toPath(), "<gpx><trk><trkseg><trkpt lat=\"50.0\" lon=\"4.0\"/><trkpt lat=\"50.009\" lon=\"4.0\"/></trkseg></trk></gpx>".getBytes(StandardCharsets.UTF_8));
		GPXEmulator emulator = new GPXEmulator(gpx, 10);
		emulator.start();
		// Taken before stop() so the test can still join the thread that ran the replay.
		Thread replay = emulator.mThread;

		emulator.stop();

		// The 0.009 degrees of latitude at 10 m per point make roughly 100 points, about 100
		// seconds at one a second, so a thread still alive after 3 s means stop() did not end it.
		replay.join(3000);
		assertFalse(replay.isAlive());
	}
}
