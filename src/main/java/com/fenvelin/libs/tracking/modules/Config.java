/*
 * Holds tuning values for the tracking modules as public mutable fields, filled in groups through
 * Builder. Each Builder method writes one group and returns the builder for chaining. build hands
 * out the same instance the builder keeps writing to, so calls made after build also change the
 * returned Config. Groups that are never set keep Java defaults: 0, 0.0 or false.
 */
package com.fenvelin.libs.tracking.modules;

/**
 * Being public and non-final, the fields can also be set directly, without Builder.
 */
public class Config {

    /**
     * headConfig sets these three together.
     */
    public int headPointsCount;
    public int headInitialDistance;
    public int headBetweenDistance;

    /**
     * tailConfig sets these two together.
     */
    public int tailPointsCount;
    public int distanceBetweenTailPositions;

    /**
     * ahead sets these three together.
     */
    public int aheadTime;
    public int aheadAveragePointsCount;
    public int instructionThresholdMeters;

    /**
     * projectionConfig sets all six, in parameter order.
     */
    public int enveloppeWidth;
    public double distanceMaxToBeOnTrack;
    public int maximumDeltaSegmentIndex;
    public int indicesCapacity;
    public double indicesPercentageThreshold;
    public double indexDistancePenaltyFactor;

    /**
     * tailPurgeDirectionsConfig sets the first three; tailPurgeDistancesConfig sets the three
     * distance tolerances below.
     */
    public double changingTolerance;
    public int changingCount;
    public double changingToleranceValidity;
    public double distanceToleranceMinima;
    public double distanceToleranceMaxima;
    public double distanceToleranceSpeedThreshold;

    /**
     * ttsThresholds sets these together with ttsConfirmationCount.
     */
    public int ttsThreshold1;
    public int ttsThreshold2;
    public int ttsThreshold3;
    public int ttsConfirmationCount;

    public boolean displayIntermediates;
    public boolean triggerTtsOnIntermediates;

    public double nearInstructionMultiplier;

    public static class Builder {
        /**
         * One instance is created with the builder and is returned by build, not a copy.
         */
        private Config mConfig;

        public Builder() {
            mConfig = new Config();
        }

        /**
         * Calling a group setter again overwrites that group; deltaDistance is stored in
         * headBetweenDistance.
         */
        public Builder headConfig(int size, int initialDistance, int deltaDistance) {
            mConfig.headPointsCount = size;
            mConfig.headInitialDistance = initialDistance;
            mConfig.headBetweenDistance = deltaDistance;
            return this;
        }

        public Builder tailConfig(int size, int deltaDistance) {
            mConfig.tailPointsCount = size;
            mConfig.distanceBetweenTailPositions = deltaDistance;
            return this;
        }

        /**
         * forwardDistance goes to aheadTime and forwardSize to aheadAveragePointsCount, unchanged.
         */
        public Builder ahead(int forwardDistance, int forwardSize, int instructionThresholdMeters) {
            mConfig.aheadTime = forwardDistance;
            mConfig.aheadAveragePointsCount = forwardSize;
            mConfig.instructionThresholdMeters = instructionThresholdMeters;
            return this;
        }

        public Builder projectionConfig(int enveloppeWidth, double distanceMaxToBeOnTrack, int maximumDeltaSegmentIndex, int indicesCapacity, double indicesPercentageThreshold, double indexDistancePenaltyFactor) {
            mConfig.enveloppeWidth = enveloppeWidth;
            mConfig.distanceMaxToBeOnTrack = distanceMaxToBeOnTrack;
            mConfig.maximumDeltaSegmentIndex = maximumDeltaSegmentIndex;
            mConfig.indicesCapacity = indicesCapacity;
            mConfig.indicesPercentageThreshold = indicesPercentageThreshold;
            mConfig.indexDistancePenaltyFactor = indexDistancePenaltyFactor;
            return this;
        }

        public Builder tailPurgeDirectionsConfig(double changingTolerance, int changingCount, double changingToleranceValidity) {
            mConfig.changingTolerance = changingTolerance;
            mConfig.changingCount = changingCount;
            mConfig.changingToleranceValidity = changingToleranceValidity;
            return this;
        }

        public Builder tailPurgeDistancesConfig(double distanceToleranceMinima, double distanceToleranceMaxima, double distanceToleranceSpeedThreshold) {
            mConfig.distanceToleranceMinima = distanceToleranceMinima;
            mConfig.distanceToleranceMaxima = distanceToleranceMaxima;
            mConfig.distanceToleranceSpeedThreshold = distanceToleranceSpeedThreshold;
            return this;
        }

        public Builder ttsThresholds(int ttsThreshold1, int ttsThreshold2, int ttsThreshold3, int ttsConfirmationCount) {
            mConfig.ttsThreshold1 = ttsThreshold1;
            mConfig.ttsThreshold2 = ttsThreshold2;
            mConfig.ttsThreshold3 = ttsThreshold3;
            mConfig.ttsConfirmationCount = ttsConfirmationCount;
            return this;
        }

        public Builder maneuverFlags(boolean displayIntermediates, boolean triggerTtsOnIntermediates, double nearInstructionMultiplier) {
            mConfig.displayIntermediates = displayIntermediates;
            mConfig.triggerTtsOnIntermediates = triggerTtsOnIntermediates;
            mConfig.nearInstructionMultiplier = nearInstructionMultiplier;
            return this;
        }

        /**
         * Returns the builder's own instance, so two build calls on one builder return the same
         * object.
         */
        public Config build() {
            return mConfig;
        }
    }
}
