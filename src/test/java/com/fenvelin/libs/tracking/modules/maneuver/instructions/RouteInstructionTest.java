/*
 * Parses a fixed routing JSON with the shared object mapper and checks the routing instructions it
 * yields. It also checks a RouteInstruction built from one of them: its start index, side, code
 * and vibration pattern. The JSON also holds fields such as unknownField and street_name, so the
 * parse depends on the mapper accepting them.
 */
package com.fenvelin.libs.tracking.modules.maneuver.instructions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvelin.libs.routing.RoutingInstruction;
import com.fenvelin.libs.tracking.modules.navigation.Navigation;
import com.fenvelin.libs.util.JsonUtils;
import com.fenvelin.maps.entities.RoutingResult;

import org.junit.Test;

import java.util.List;

public class RouteInstructionTest {

	private static final String ROUTING_JSON = "{\"distance\":850.0,\"duration\":600.0,"
			+ "\"instructions\":["
			+ "{\"distance\":0.0,\"text\":\"Continue\",\"sign\":0,\"interval\":[0,4],\"naviCode\":\"C\"},"
			+ "{\"distance\":320.0,\"text\":\"Turn left\",\"sign\":-2,\"interval\":[4,9],\"intermediate\":false,\"naviCode\":\"TL\",\"street_name\":\"unused\"},"
			+ "{\"distance\":850.0,\"text\":\"Arrive\",\"sign\":4,\"interval\":[]}"
			+ "],\"unknownField\":1}";

	private static List<RoutingInstruction> instructions() throws Exception {
		RoutingResult result = JsonUtils.getObjectMapper().readValue(ROUTING_JSON, RoutingResult.class);
		return result.getInstructions();
	}

	@Test
	public void theRoutingJsonGivesTheInstructionsInOrder() throws Exception {
		List<RoutingInstruction> instructions = instructions();
		assertEquals(3, instructions.size());
		assertEquals(320.0, instructions.get(1).getDistance(), 0.0);
		assertEquals("Turn left", instructions.get(1).getText());
	}

	@Test
	public void anInstructionStartsAtTheFirstPointOfItsIntervalAndKeepsItsSign() throws Exception {
		// The second instruction has interval [4,9] and sign -2, so the test expects index 4 and
		// the left side, while 120 replaces its own 320 m distance.
		RouteInstruction instruction = new RouteInstruction(instructions().get(1), 120);
		assertEquals(4, instruction.getIndex());
		assertEquals(Navigation.SIDE_LEFT, instruction.getSide());
		assertEquals("TL", instruction.getNaviCode());
		// the int argument is the remaining distance
		assertEquals(120, instruction.getDistance());
		assertTrue(instruction.hasText());
	}

	@Test
	public void anEmptyIntervalGivesNoIndexAndNoImage() throws Exception {
		// The arrival instruction has an empty interval, so there is no first point to take as its
		// index.
		RouteInstruction instruction = new RouteInstruction(instructions().get(2), 0);
		assertEquals(-1, instruction.getIndex());
		assertNull(instruction.image());
	}

	@Test
	public void aLeftTurnVibratesOnceARightTurnThreeTimesAUTurnFiveTimes() {
		// after the prefix {0, 2000, 1000} the pattern alternates on and off, so n entries are (n + 1) / 2 pulses
		assertEquals(1, (RouteInstruction.vibratePatternForSign(Navigation.SIDE_LEFT).length - 3 + 1) / 2);
		assertEquals(3, (RouteInstruction.vibratePatternForSign(Navigation.SIDE_RIGHT).length - 3 + 1) / 2);
		assertEquals(5, (RouteInstruction.vibratePatternForSign(Navigation.SIDE_UTURN).length - 3 + 1) / 2);
	}
}
