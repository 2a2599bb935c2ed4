/*
 * Switches between the route-instruction strategy and the orientation strategy of
 * AndyManeuverStrategy, depending on the side codes of the precomputed instructions. compute
 * always runs the precomputed strategy so it can pick the next mode, and it runs the orientation
 * strategy when that is the active mode or is not paused. Every other call goes only to the
 * strategy of currentMode. The chosen nextMode takes effect at the end of applyAfter, so calls
 * made between compute and applyAfter all reach the strategy that was active when compute ran.
 */
package com.fenvelin.libs.tracking.modules.maneuver;

import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.routing.RoutingInstruction;
import com.fenvelin.libs.tracking.logic.AheadDistanceCalculator;
import com.fenvelin.libs.tracking.logic.ProjectedLocation;
import com.fenvelin.libs.tracking.modules.Config;
import com.fenvelin.libs.tracking.modules.ManeuverModule;
import com.fenvelin.libs.tracking.modules.maneuver.instructions.RouteInstruction;
import com.fenvelin.libs.tracking.modules.navigation.Navigation;
import com.fenvelin.libs.util.GLog;

import java.util.List;

public class CompositeManeuverStrategy implements ManeuverStrategy {
	private AndyManeuverStrategy andyStrategy;
	private PrecomputedManeuverStrategy precomputedStrategy;

	static final private int MODE_PRECOMPUTED = 0;
	static final private int MODE_ANDY = 1;
	/**
	 * currentMode routes every delegated call; nextMode is only a pending choice, written by
	 * compute and copied into currentMode by applyAfter.
	 */
	int currentMode = MODE_PRECOMPUTED;
	int nextMode = MODE_PRECOMPUTED;
	/**
	 * While true, the orientation strategy is not asked to compute in precomputed mode.
	 */
	boolean andyStrategyPaused = true;

	public CompositeManeuverStrategy(Config config, List<RoutingInstruction> instructions) {
		andyStrategy = new AndyManeuverStrategy(config);
		precomputedStrategy = new PrecomputedManeuverStrategy(config, instructions);
	}

	public CompositeManeuverStrategy(Config config, List<RoutingInstruction> instructions, AheadDistanceCalculator aheadDistanceCalculator) {
		andyStrategy = new AndyManeuverStrategy(config, aheadDistanceCalculator);
		precomputedStrategy = new PrecomputedManeuverStrategy(config, instructions, aheadDistanceCalculator);

	}

	@Override
	public Navigation.Instruction compute(ManeuverModule maneuverModule, Location referenceLocation, int distanceLeft) {
		Navigation.Instruction instruction = null;
		if(currentMode == MODE_PRECOMPUTED) {
			// Its instruction is discarded; in this mode only the precomputed instruction is
			// returned.
			if(!andyStrategyPaused) {
				andyStrategy.compute(maneuverModule, referenceLocation, distanceLeft);
			}
			instruction = precomputedStrategy.compute(maneuverModule, referenceLocation, distanceLeft);
			changeNextModeBasedOnPrecomputedStrategy();
		} else {
			instruction = andyStrategy.compute(maneuverModule, referenceLocation, distanceLeft);
			// The precomputed strategy still computes in orientation mode, so the mode decision
			// below reads its state after the same fix.
			precomputedStrategy.compute(maneuverModule, referenceLocation, distanceLeft);
			changeNextModeBasedOnPrecomputedStrategy();
		}

		return instruction;
	}

	/**
	 * The current precomputed instruction is checked before the previous instruction sign.
	 * Example: if the current instruction has side -9, the mode stays precomputed with the
	 * orientation strategy unpaused. Once the current instruction has another side but the
	 * previous sign was -9, orientation mode is chosen. Otherwise the mode is precomputed and the
	 * orientation strategy is paused.
	 */
	private void changeNextModeBasedOnPrecomputedStrategy() {
		int previousInstructionSign = precomputedStrategy.getPreviousInstructionSign();
		RouteInstruction instruction = precomputedStrategy.getCurrentInstruction();

		if(instruction != null && ((instruction.getSide() == -97) || (instruction.getSide() == -9) || (instruction.getSide() == 9))) {
			nextMode = MODE_PRECOMPUTED;
			andyStrategyPaused = false;
		} else if ((previousInstructionSign == -97 || (previousInstructionSign == -9) || (previousInstructionSign == 9))) {
			nextMode = MODE_ANDY;
			andyStrategyPaused = false;
		} else {
			andyStrategyPaused = true;
			nextMode = MODE_PRECOMPUTED;
		}
	}

	@Override
	public Navigation.Notification handleNotificationIfApplicable(ManeuverModule maneuverModule, Navigation.Instruction instruction, Navigation.Info info, ProjectedLocation location) {
		// The orientation strategy casts the instruction to OrientationInstruction, so in that
		// mode it has to come from that strategy's compute.
		if(currentMode == MODE_PRECOMPUTED) {
			return precomputedStrategy.handleNotificationIfApplicable(maneuverModule, instruction, info, location);
		} else {
			return andyStrategy.handleNotificationIfApplicable(maneuverModule, instruction, info, location);
		}
	}

	@Override
	public Navigation.Notification buildNotificationFromInstruction(Navigation.Instruction instruction, Navigation.Info info) {
		if(currentMode == MODE_PRECOMPUTED) {
			return precomputedStrategy.buildNotificationFromInstruction(instruction, info);
		} else {
			return andyStrategy.buildNotificationFromInstruction(instruction, info);
		}
	}

	@Override
	public Location refineLocation(ManeuverModule maneuverModule, ProjectedLocation adjustedLocation) {
		if(currentMode == MODE_PRECOMPUTED) {
			return precomputedStrategy.refineLocation(maneuverModule, adjustedLocation);
		} else {
			return andyStrategy.refineLocation(maneuverModule, adjustedLocation);
		}
	}

	@Override
	public void applyBefore(ManeuverModule maneuverModule) {
		if(currentMode == MODE_PRECOMPUTED) {
			precomputedStrategy.applyBefore(maneuverModule);
		} else {
			andyStrategy.applyBefore(maneuverModule);
		}
	}

	@Override
	public void applyAfter(ManeuverModule maneuverModule, Location rawGPSLocation, ProjectedLocation adjustedLocation) {
		if(currentMode == MODE_PRECOMPUTED) {
			precomputedStrategy.applyAfter(maneuverModule, rawGPSLocation, adjustedLocation);
		} else {
			andyStrategy.applyAfter(maneuverModule, rawGPSLocation, adjustedLocation);
		}

		// Switching here, after the active strategy has handled the fix, keeps a whole cycle on
		// one strategy, and each change is logged.
		if(currentMode!=nextMode) {
			GLog.d(this, "Swapping to mode " + (nextMode==MODE_ANDY?"andy":"precomputed"));
			currentMode = nextMode;
		}
	}
}
