/*
 * Checks how the in-memory track writer answers measure lookups. The latest measure of a key is
 * picked by its time, not by write order. A Measure saved whole is filed under its own time. A key
 * never seen gives null, while a known key read at a time with no entry gives a Measure carrying
 * that time and a null value.
 */
package com.fenvelin.libs.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fenvelin.libs.recorder.writers.MemoryTrackWriter;

import org.junit.Test;

public class MemoryTrackWriterTest {

	@Test
	public void lastMeasureIsTheOneWithTheLatestTimeNotTheLastWritten() {
		MemoryTrackWriter writer = new MemoryTrackWriter();
		writer.saveMeasure(2000L, "distance.registered", 150.0, 0);
		// Written second but older, so the 2000 ms entry with 150.0 must stay the last one.
		writer.saveMeasure(1000L, "distance.registered", 100.0, 0);

		Measure last = writer.getLastMeasure("distance.registered");
		assertEquals(2000L, last.getTime());
		// getValue returns an Object, so the boxed Double is unboxed for the tolerance check.
		assertEquals(150.0, (Double) last.getValue(), 0.0);
	}

	@Test
	public void aMeasureObjectIsStoredUnderItsOwnTime() {
		MemoryTrackWriter writer = new MemoryTrackWriter();
		writer.saveMeasure("duration", new Measure(5000L, 42L), 0);

		// 42L is boxed to a Long, so the stored value must keep its Long type for this to pass.
		assertEquals(42L, writer.getMeasure(5000L, "duration").getValue());
		assertEquals(5000L, writer.getLastMeasure("duration").getTime());
	}

	@Test
	public void unknownOrEmptyKeysGiveNoMeasure() {
		MemoryTrackWriter writer = new MemoryTrackWriter();
		assertNull(writer.getLastMeasure("speed.max"));
		// the first read registered the key, still without any value
		assertNull(writer.getLastMeasure("speed.max"));
		// A key never read or written gives null here, unlike the known key in the next test.
		assertNull(writer.getMeasure(1000L, "height.min"));
	}

	@Test
	public void aKnownKeyReadAtAnotherTimeGivesAMeasureWithoutValue() {
		MemoryTrackWriter writer = new MemoryTrackWriter();
		writer.saveMeasure(1000L, "speed", 3.5, 0);

		// Nothing was saved at 2000 ms, yet the answer is a Measure carrying that time, not null.
		Measure m = writer.getMeasure(2000L, "speed");
		assertEquals(2000L, m.getTime());
		assertNull(m.getValue());
	}
}
