/*
 * Picks, from a precomputed list of routing instructions, the one that applies to the current
 * position. It does this by comparing each instruction's cumulative distance with the distance
 * traveled along the track. compute keeps state between calls: the current, previous and next
 * instructions, the next intersection and the mustDisplayNextInstruction flag. The lookup helpers
 * read that state, so each result depends on earlier calls. handleNotificationIfApplicable then
 * reads what compute left behind to choose what to announce, and a four-entry queue of recently
 * spoken ids prevents repeats. An ahead distance, derived from time and speed, decides when an
 * instruction is close enough to be announced or to show the following one early.
 */
package com.fenvelin.libs.tracking.modules.maneuver;

import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.routing.RoutingInstruction;
import com.fenvelin.libs.tracking.logic.AheadDistanceCalculator;
import com.fenvelin.libs.tracking.logic.AverageAheadDistanceCalculator;
import com.fenvelin.libs.tracking.logic.ProjectedLocation;
import com.fenvelin.libs.tracking.logic.Track;
import com.fenvelin.libs.tracking.modules.Config;
import com.fenvelin.libs.tracking.modules.ManeuverModule;
import com.fenvelin.libs.tracking.modules.maneuver.instructions.RouteInstruction;
import com.fenvelin.libs.tracking.modules.navigation.Navigation;
import com.fenvelin.libs.tracking.modules.navigation.StringProcessor;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections4.queue.CircularFifoQueue;

public class PrecomputedManeuverStrategy implements ManeuverStrategy {

    /**
     * Sign of the last previous instruction that compute found. It keeps its old value on calls
     * that have no previous instruction.
     */
    private int previousInstructionSign;
    private boolean displayIntermediates;
    private boolean triggerTtsOnIntermediates;
    /**
     * Distance tolerance used in three places. An instruction passed by less than this still
     * counts as current. A previous instruction is tracked only if it lies more than this before
     * the current one. The default of 10 is always replaced by the constructor.
     */
    private int instructionThresholdMeters = 10;
    /**
     * Set by compute and read by handleNotificationIfApplicable. That method clears it once its
     * distance enters the announcement window.
     */
    private RouteInstruction previousInstruction;
    /**
     * Scales the ahead distance when deciding whether the following instruction is close enough to
     * be shown together with the current one.
     */
    private double nearInstructionMultiplier = 1f;
    private RouteInstruction currentInstruction;
    private RouteInstruction nextInstruction;
    /**
     * Nearest instruction that the intersection lookup finds when it differs from the current
     * instruction. Otherwise null. It is announced only when triggerTtsOnIntermediates is set.
     */
    private RouteInstruction nextIntersection;
    /**
     * Ids of the last four notifications returned. It is used so the same instruction is not
     * spoken twice.
     */
    private final SpokenInstructions lastSpokenInstructions = new SpokenInstructions();

    /**
     * Holds in memory the last few spoken instructions to avoid tricky
     * repetitions.
     *
     */
    public class SpokenInstructions extends CircularFifoQueue<NotificationImpl> {

        /**
         * Capacity 4. Adding a fifth entry evicts the oldest, so an instruction id can be
         * announced again after four other notifications.
         */
        public SpokenInstructions() {
            super(4);
        }

        /**
         * Linear scan over at most four entries, matching ids with equals.
         */
        public boolean containsInstructionId(String _id)
        {
            Iterator<NotificationImpl> itr = this.iterator();
            while(itr.hasNext())
            {
                NotificationImpl elem = itr.next();
                if(elem.getId().equals(_id))
                    return true;
            }
            return false;
        }
    }


    /**
     * When true, compute attaches the following instruction to the current one. It also makes
     * forward lookups in loopInSegmentIndicesInterval use a threshold of 0 instead of minus
     * instructionThresholdMeters. compute resets it whenever the current instruction index
     * changes.
     */
    private boolean mustDisplayNextInstruction = false;


    private final AheadDistanceCalculator aheadDistanceCalculator;

    /**
     * Stored as given, not copied, so later changes to the caller's list are visible to every
     * lookup.
     */
    private List<RoutingInstruction> instructions;



    public PrecomputedManeuverStrategy(Config cfg, List<RoutingInstruction> instructions, AheadDistanceCalculator aheadDistanceCalculator) {
        this.instructions = instructions;
        this.aheadDistanceCalculator = aheadDistanceCalculator;
        this.displayIntermediates = cfg.displayIntermediates;
        this.triggerTtsOnIntermediates = cfg.triggerTtsOnIntermediates;
        this.instructionThresholdMeters = cfg.instructionThresholdMeters;
        this.nearInstructionMultiplier = cfg.nearInstructionMultiplier;
    }

    /**
     * Uses an AverageAheadDistanceCalculator built from the config's ahead time and averaged point
     * count.
     */
    public PrecomputedManeuverStrategy(Config cfg, List<RoutingInstruction> instructions) {
        this(cfg, instructions, new AverageAheadDistanceCalculator(cfg.aheadTime, cfg.aheadAveragePointsCount));
    }

    int getPreviousInstructionSign() {
        return previousInstructionSign;
    }

    RouteInstruction getCurrentInstruction()
    {
        return this.currentInstruction;
    }

    /**
     * Finds the current instruction from the traveled distance. When the following instruction is
     * closer than the ahead distance, it sets the flag and repeats the lookup with a zero
     * threshold, which can move on to a later instruction. It then builds the current instruction
     * with its remaining distance clamped to 0. It attaches the next instruction (distance
     * relative to the current), the previous one and the next intersection, and returns a new
     * RouteInstruction built from the stored current instruction.
     */
    @Override
    public Navigation.Instruction compute(ManeuverModule sender, Location refinedLocation, int indexHint) {
        Track.TrackInfo info = sender.getTrack().getTrackInfo(refinedLocation, indexHint);
        double traveledDistance = sender.getTrack().getCumulatedDistance(indexHint, refinedLocation);

        RoutingInstruction nextInstructionRI = null;
        RoutingInstruction currentInstructionRI = null;
        RoutingInstruction previousInstructionRI = null;
        // refinedLocation must be a ProjectedLocation, otherwise this cast throws
        // ClassCastException.
        ProjectedLocation projectedLocation = (ProjectedLocation)refinedLocation;

        // Off the track no lookup runs, so currentInstructionRI stays null and the early return
        // below is taken.
        if (projectedLocation.isOnTrack()) {
            final int currentInstructionIndex = findCurrentInstructionIndex(instructions,
                    info, traveledDistance, true,
                    displayIntermediates);
            currentInstructionRI = currentInstructionIndex == -1 ? null
                    : instructions.get(currentInstructionIndex);
            // Index 0 has no previous instruction. At the last index there is no next one, and
            // nextRoutingInstruction can also return null when only intermediate entries remain.
            previousInstructionRI = currentInstructionIndex < 1 ? null
                    : previousRoutingInstruction(instructions,
                    currentInstructionIndex);
            nextInstructionRI = currentInstructionIndex >= instructions
                    .size() - 1 ? null : nextRoutingInstruction(
                    instructions, currentInstructionIndex);
        }


        if (currentInstructionRI == null) {
            // Returned without touching any stored field, so the previous, next and intersection
            // state from the last on-track call is kept.
            return new RouteInstruction(new byte[0], "", 0, -1);
        }

        // Second pass. With the flag set, forward lookups use threshold 0, so an instruction
        // already passed by any distance is checked against the next segment. Example: threshold
        // 10, instruction at 100, traveled 105. The remaining distance is -5; that is at least
        // -10, so pass one keeps it, but it is below 0 in pass two.
        if (mustDisplayNextInstruction(projectedLocation, previousInstructionRI,
                currentInstructionRI, nextInstructionRI, traveledDistance)
                ) {
            // the next instruction, which is already the current one must be
            // displayed now.
            mustDisplayNextInstruction = true;
            int currentInstructionIndex = findCurrentInstructionIndex(
                    instructions, info, traveledDistance, true,
                    displayIntermediates);
            currentInstructionRI = currentInstructionIndex == -1 ? null
                    : instructions.get(currentInstructionIndex);
            previousInstructionRI = currentInstructionIndex < 1 ? null
                    : previousRoutingInstruction(instructions,
                    currentInstructionIndex);
            nextInstructionRI = currentInstructionIndex >= instructions
                    .size() - 1 ? null : nextRoutingInstruction(
                    instructions, currentInstructionIndex);
            // Recomputed for the possibly new current and next pair. It becomes false when no next
            // instruction exists.
            mustDisplayNextInstruction = mustDisplayNextInstruction(
                    projectedLocation, previousInstructionRI,
                    currentInstructionRI, nextInstructionRI, traveledDistance);
        }

        double absoluteRemainingDistance = computeRemainingDistanceToInstruction(
                currentInstructionRI, traveledDistance);
        // Remaining distance turns negative once the instruction is passed, and is shown as 0.
        if (absoluteRemainingDistance < 0) {
            // we have been too far for this instruction.
            absoluteRemainingDistance = 0;
        }
        RouteInstruction newInstruction = new RouteInstruction(
                currentInstructionRI, (int) absoluteRemainingDistance);

        RouteInstruction newCurrentInstruction = newInstruction;

        // Moving to a different instruction index clears the flag, so the next instruction is
        // shown only after being re-evaluated for the new current one.
        if (currentInstruction == null
                || currentInstruction.getIndex() != newCurrentInstruction
                .getIndex()) { // we have taken a new
            // instruction.
            mustDisplayNextInstruction = false;
        }
        currentInstruction = newCurrentInstruction;
        // When there is no next instruction, nextInstruction keeps its value. The flag is false in
        // that case, so it is not attached below.
        if (nextInstructionRI != null) {
            if (mustDisplayNextInstruction)
            {
                final double remainingDistanceFromCurrent = computeRemainingDistanceToInstruction(
                        nextInstructionRI, traveledDistance);
                // Gap between the current and next instructions. Example: next 300 ahead and
                // current 120 ahead give 180.
                final double nextInstructionDistance = remainingDistanceFromCurrent
                        - absoluteRemainingDistance;
                nextInstruction = new RouteInstruction(nextInstructionRI,
                        (int) nextInstructionDistance);
            }
            else {
                nextInstruction = null;
            }
        }
        // The previous instruction counts only if it lies more than the threshold before the
        // current one. Example: previous at 500 and current at 505 with threshold 10 leave
        // previousInstruction unchanged.
        if (previousInstructionRI != null
                && (currentInstructionRI.getDistance()
                - previousInstructionRI.getDistance() > instructionThresholdMeters)) {

            final double previousDistance = computeRemainingDistanceToInstruction(
                    previousInstructionRI, traveledDistance);
            // Until the previous instruction is passed by the threshold, it stays displayed as
            // current with distance 0. Example: previous at 200 with threshold 10 stays current at
            // traveled 205 (-5), but not at 215 (-15).
            if (previousDistance > -instructionThresholdMeters
                    && !mustDisplayNextInstruction) {
                RouteInstruction newCurrentInstruction2 = new RouteInstruction(
                        previousInstructionRI, 0);
                if (currentInstruction == null
                        || currentInstruction.getIndex() != newCurrentInstruction2
                        .getIndex()) { // we have taken a new
                    // instruction.
                    mustDisplayNextInstruction = false;
                }
                currentInstruction = newCurrentInstruction2;

            }
            // Negative distance once passed. handleNotificationIfApplicable uses it for its
            // announcement window.
            previousInstruction = new RouteInstruction(
                    previousInstructionRI, (int) previousDistance);
        }
            // Intersection lookup. forward is false, so the threshold ignores the flag. strict is
            // true, so single-point intervals are included. The current lookup below skips those
            // unless displayIntermediates is set.
            int intersectionIndex = findCurrentInstructionIndex(
                    instructions, info, traveledDistance, false, true);
            int currentInstructionIndex2 = findCurrentInstructionIndex(
                    instructions, info, traveledDistance, true,
                    displayIntermediates);
            RoutingInstruction intersectionInstruction = instructions
                    .get(intersectionIndex);
            // A differing index means an intersection lies before the current instruction, and it
            // is reported with its clamped distance.
            if (intersectionIndex != currentInstructionIndex2) {
                double intersectionDistance = computeRemainingDistanceToInstruction(
                        intersectionInstruction, traveledDistance);

                if (intersectionDistance < 0) { // we have been too far for
                    // this instruction.
                    intersectionDistance = 0;
                }

                RouteInstruction intersection = new RouteInstruction(
                        intersectionInstruction, (int) intersectionDistance);
                nextIntersection = intersection;
            } else {
                nextIntersection = null;
            }
        if (previousInstructionRI != null) {
            previousInstructionSign = previousInstructionRI.getSign();
        }

        // Exposes instruction positions through the sender's debug info.
        sender.getDebugInfo().properties.put("nextInstructionLocation", currentInstructionRI.getLocation());
        if (previousInstructionRI != null) {
            sender.getDebugInfo().properties.put("previousInstructionLocation", previousInstructionRI.getLocation());
        }


        // The next instruction is attached only while the flag holds. Previous and intersection
        // are attached even when null.
        if (mustDisplayNextInstruction) {
            currentInstruction.setNext(nextInstruction);
        }
        currentInstruction.setPrevious(previousInstruction);
        currentInstruction.setIntersection(nextIntersection);

        RouteInstruction res = new RouteInstruction(this.currentInstruction);
        return res;
    }

    /**
     * True when the gap between the current instruction (remaining distance clamped to 0) and the
     * next one is under the ahead distance times nearInstructionMultiplier. Example: ahead 40 and
     * multiplier 1.5 give 60; current 30 ahead and next 80 ahead give a gap of 50, so the result
     * is true. It is always false without a next instruction.
     */
    private boolean mustDisplayNextInstruction(ProjectedLocation refined,
                                               final RoutingInstruction previousInstructionRI,
                                               final RoutingInstruction currentInstructionRI,
                                               final RoutingInstruction nextInstructionRI, double traveledDistance) {
        int nearInstrDistance;
        double currentInstructionRIAbsolute;
        double nextRemainingDistance = nextInstructionRI == null ? Integer.MAX_VALUE
                : computeRemainingDistanceToInstruction(nextInstructionRI,
                traveledDistance);
        boolean must = false;
        if (nextInstructionRI != null) {
            currentInstructionRIAbsolute = computeRemainingDistanceToInstruction(
                    currentInstructionRI, traveledDistance);
            if (currentInstructionRIAbsolute < 0) { // we have been too far
                // for this instruction.
                currentInstructionRIAbsolute = 0;
            }

            nearInstrDistance =  aheadDistanceCalculator.getDistanceAhead(refined.getTime(), refined.getSpeed());
            double nextPossibleDistance = nextRemainingDistance
                    - currentInstructionRIAbsolute;
            double minimumDist = nearInstrDistance
                    * nearInstructionMultiplier;

            must |= nextPossibleDistance < minimumDist;
        }
        return must;

    }

    /**
     * Finds the next instruction.
     */
    private RoutingInstruction nextRoutingInstruction(
            final List<RoutingInstruction> routingInstructions,
            int fromIndex) {
        // The caller calls this only when fromIndex is before the last index, so fromIndex + 1
        // exists.
        if (displayIntermediates) {
            return routingInstructions.get(fromIndex + 1);
        } else {
            // Skips intermediate entries. If all remaining entries are intermediate, null is
            // returned.
            int nextIndex = fromIndex;
            // do-while steps at least once, so fromIndex itself is never returned.
            do {
                nextIndex++;
            } while (nextIndex < routingInstructions.size()
                    && routingInstructions.get(nextIndex).isIntermediate());
            return nextIndex < routingInstructions.size() ? routingInstructions.get(nextIndex) : null;
        }
    }

    /**
     * Finds the previous instruction.
     */
    private RoutingInstruction previousRoutingInstruction(
            final List<RoutingInstruction> routingInstructions,
            final int currentIndex) {
        // The caller ensures currentIndex is at least 1.
        if (this.displayIntermediates) {
            return routingInstructions.get(currentIndex - 1);
        } else {
            int previousIndex = currentIndex - 1;
            // Stops at index 0 even if that entry is intermediate, so an entry is always returned.
            while (previousIndex > 0
                    && routingInstructions.get(previousIndex).isIntermediate()) {
                previousIndex--;
            }
            return routingInstructions.get(previousIndex);
        }
    }

    /**
     * Tries three candidates in order: the previous instruction, the current instruction, then the
     * next intersection. When the previous one yields nothing new, the method falls through. When
     * the current one is within range, its result ends the method even if that result is null, so
     * the intersection is checked only when the current instruction is out of range or has no
     * image.
     */
    @Override
    public Navigation.Notification handleNotificationIfApplicable(ManeuverModule sender, Navigation.Instruction instruction, Navigation.Info info, ProjectedLocation projectedLocation) {
        if (previousInstruction != null) {
            int predictionDelta = aheadDistanceCalculator.getDistanceAhead(projectedLocation.getTime(), projectedLocation.getSpeed());
            // Announcement window from -3 times the ahead distance (inclusive) up to the ahead
            // distance (exclusive). Example: ahead 50 gives -150 up to 49. Nothing is announced
            // while the sender is unstable.
            if (previousInstruction.image().length > 0 && !sender.isUnstable()
                    && previousInstruction.getDistance() >= -(predictionDelta * 3) // should have been told some time before
                    && previousInstruction.getDistance() < predictionDelta) {
                Navigation.Notification notification = buildNotificationIfNotAlreadyTold(previousInstruction);
                // Cleared as soon as the window is hit, even when the instruction was already
                // spoken.
                previousInstruction = null; // we anyway don't need it anymore
                if(notification!=null)
                    return notification;
            }
        }
        if(instruction instanceof RouteInstruction) {
            RouteInstruction currentInstruction = (RouteInstruction) instruction;
            int predictionDelta = aheadDistanceCalculator.getDistanceAhead(projectedLocation.getTime(), projectedLocation.getSpeed());
            if (currentInstruction.image().length > 0
                    && currentInstruction.getDistance() < predictionDelta) {
                return buildNotificationIfNotAlreadyTold(instruction);
            }
        }
        // Intersections are announced only when triggerTtsOnIntermediates is set.
        if (nextIntersection != null && triggerTtsOnIntermediates) {
            int predictionDelta = aheadDistanceCalculator.getDistanceAhead(projectedLocation.getTime(), projectedLocation.getSpeed());
            if (nextIntersection.image().length > 0
                    && nextIntersection.getDistance() < predictionDelta) {
                return buildNotificationIfNotAlreadyTold(nextIntersection);
            }
        }
        return null;
    }

    /**
     * Returns null when an instruction with the same index is among the last four spoken.
     * Otherwise it records the new notification before returning it.
     */
    private Navigation.Notification buildNotificationIfNotAlreadyTold(Navigation.Instruction _instruction) {
        RouteInstruction instruction = (RouteInstruction) _instruction;
        String id = buildUniqueIdForTTSImpl(instruction);
        if (!lastSpokenInstructions.containsInstructionId(id)) {
            // buildNotificationFromInstruction always creates a NotificationImpl, so this cast
            // holds.
            NotificationImpl notif = (NotificationImpl) buildNotificationFromInstruction(instruction, null);
            lastSpokenInstructions.add(notif);
            return notif;
        }
        return null;
    }


    /**
     * Immutable holder for one announcement. Its id lets SpokenInstructions detect repeats, and
     * the image array is stored as given.
     */
    static class NotificationImpl implements Navigation.Notification {
        private final String id;

        private final byte[] image;
        private final String text;
        private final int side;
        private final String naviCode;

        public NotificationImpl(String id, byte[] image, String text, int side, String naviCode) {
            this.id = id;
            this.image = image;
            this.text = text;
            this.side = side;
            this.naviCode = naviCode;
        }

        public String getId()
        {
            return this.id;
        }

        @Override
        public String getText() {
            return this.text;
        }

        /**
         * Ignores the processor and returns the stored text.
         */
        @Override
        public String getText(StringProcessor stringProcessor) {
            return this.text;
        }

        @Override
        public byte[] image() {
            return image;
        }

        @Override
        public int getSide() {
            return side;
        }

        @Override
        public String getNaviCode() {
            return naviCode;
        }

        @Override
        public String getType() {
            return null;
        }
    }

    /**
     * info is not read. The id uses the same scheme as the duplicate check, so notifications built
     * here match entries in lastSpokenInstructions.
     */
    @Override
    public Navigation.Notification buildNotificationFromInstruction(Navigation.Instruction instruction, Navigation.Info info)
    {
        RouteInstruction instr = (RouteInstruction)instruction;
        String id = buildUniqueIdForTTSImpl(instr);
        Navigation.Notification notif = new NotificationImpl(id, instruction.image(), instruction.getText(), instr.getSide(),
                instr.getNaviCode());
        return notif;
    }

    /**
     * Nothing to prepare for precomputed instructions.
     */
    @Override
    public void applyBefore(ManeuverModule sender) {

    }

    /**
     * Returns the index of the first instruction whose segment interval
     * starts at or after the current segment, or -1 if there is none.
     *
     * @param instructions     the list of all instructions.
     * @param trackInfo        the track info.
     * @param traveledDistance the distance traveled along the track.
     * @param forward          true to use no threshold once the next instruction
     *                         must be displayed.
     * @param strict           false to skip instructions with a single-point interval.
     */
    private int findCurrentInstructionIndex(
            List<RoutingInstruction> instructions, Track.TrackInfo trackInfo,
            double traveledDistance, boolean forward, boolean strict) {
        // Scans in list order and returns the first match. Entries with a null or empty segment
        // interval are always skipped.
        for (int i = 0; i < instructions.size(); i++) {
            final RoutingInstruction routeInstruction = instructions.get(i);
            if (routeInstruction.getInterval() == null
                    || routeInstruction.getInterval().isEmpty()
                    || (!strict && routeInstruction.getInterval().size() == 1)) {
                continue;
            }
            // First track segment index that the instruction covers.
            final int currentInstructionIndex = routeInstruction.getInterval().get(0);
            int loopRes = loopInSegmentIndicesInterval(i,
                    currentInstructionIndex, trackInfo.mSegmentIndex,
                    traveledDistance, forward, true);
            if (loopRes > -1) {
                return loopRes;
            }
        }
        return -1;
    }

    /**
     * Looks for an instruction. If the instruction has already been passed
     * beyond the threshold, checks once more against the following segment.
     *
     */
    private int loopInSegmentIndicesInterval(int index,
                                             final int currentInstructionIndex, final int metaSegmentIndex,
                                             double traveledDistance, boolean forward, boolean recursive) {
        // An instruction whose interval starts before the current segment is behind the user and
        // gives -1.
        if (currentInstructionIndex >= metaSegmentIndex) {
            double remainingDistance = computeRemainingDistanceToInstruction(
                    instructions.get(index), traveledDistance);

            int previousThreshold = -instructionThresholdMeters;
            // Once the next instruction must be displayed, forward lookups treat any passed
            // instruction as passed.
            if (mustDisplayNextInstruction && forward) {
                previousThreshold = 0;
            }
            // Passed beyond the threshold: retries once against the following segment. If the
            // interval starts exactly at the current segment, this gives -1 and the caller moves
            // on. If it starts later, the index is still returned.
            if (remainingDistance < previousThreshold
                    && recursive) {
                return loopInSegmentIndicesInterval(index,
                        currentInstructionIndex, metaSegmentIndex + 1,
                        traveledDistance, forward, false);
            }
            return index;
        }
        return -1;
    }

    /**
     * Cumulative instruction distance minus traveled distance. It is negative once the instruction
     * is passed.
     */
    private double computeRemainingDistanceToInstruction(
            final RoutingInstruction roadInstruction, final double traveledDistance) {
        return roadInstruction.getDistance() - traveledDistance;
    }

    private int computeMillisToInstruction(final double remainingDistance, final ProjectedLocation location) {
        return (int)(remainingDistance / location.getSpeed()) * 1000;
    }


    /**
     * Ids such as "I3", keyed only by instruction index.
     */
    private String buildUniqueIdForTTSImpl(RouteInstruction instruction) {
        return "I" + instruction.getIndex();
    }

    /**
     * Stores both locations in the sender's debug info.
     */
    @Override
    public void applyAfter(ManeuverModule sender, Location refinedLocation, ProjectedLocation projectedLocation) {
        sender.getDebugInfo().projectedLocation = projectedLocation;
        sender.getDebugInfo().refinedLocation = refinedLocation;
    }

    /**
     * Returns the projected location unchanged.
     */
    @Override
    public ProjectedLocation refineLocation(ManeuverModule sender, ProjectedLocation _projectedLocation) {
        // nothing to project here, keeping original
        return _projectedLocation;
    }
}
