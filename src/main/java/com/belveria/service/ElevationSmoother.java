/*
 * Turns a LocationPath into a smoothed elevation-against-distance series for a graph, and can cut
 * that series at the user's progress along a followed trail. getDataPoints resamples the path
 * evenly, optionally overwrites elevations from the DTM, applies LOWESS and caches the array in
 * mResult. getDoneDataPoints builds mDoneResult from that cache and the GPSTrackerService
 * navigation progress, so it yields nothing until getDataPoints has succeeded. Both results are
 * computed once and reused while non-null.
 */
package com.belveria.service;

import android.os.Handler;

import com.fenvelin.libs.maps.LocationPath;
import com.fenvelin.libs.math.Lowess;
import com.fenvelin.libs.service.ServiceRunner;
import com.fenvelin.libs.tracking.modules.navigation.ProgressInfo;
import com.fenvelin.libs.util.GLog;
import com.jjoe64.graphview.series.DataPoint;
import com.belveria.location.DtmUtils;

import java.util.ArrayList;

public class ElevationSmoother {

    private LocationPath mPath;
    private boolean mUseDtmOnly;
    private int mMaximumPointsForUniform;
    /**
     * Target spacing, in path distance units, between resampled points; it sets how many points
     * the graph gets.
     */
    private static final double MIN_STEP_GRAPH = 50;

    public static class ElevationSmootherException extends Exception {
        public ElevationSmootherException(String message) {
            super(message);
        }
    }

    public interface Callback {
        public void onJobDone(Object result);
        public void onJobFailed(Exception e);
    }

    private boolean mAsyncTaskInProgress = false;

    private DataPoint[] mResult = null;
    private DataPoint[] mDoneResult = null;

    public ElevationSmoother(LocationPath path) {
        this.mPath = path;
        // Default cap of 500 resampled points, with DTM elevations off.
        this.mMaximumPointsForUniform = 500;
        this.mUseDtmOnly = false;
    }

    /**
     * Builds a smoother. See {@link LocationPath#uniform} for useDtmOnly.
     */
    public ElevationSmoother(LocationPath path, int maximumPointsForUniform, boolean useDtmOnly) {
        this.mPath = path;
        this.mMaximumPointsForUniform = maximumPointsForUniform;
        this.mUseDtmOnly = useDtmOnly;
    }

    /**
     * countOfPoints is the distance divided by 50, truncated, at least 2 and capped at
     * mMaximumPointsForUniform. With the default cap, 12,400 gives 248 and 30,000 gives 600, cut
     * to 500, while anything under 150 gives 2 and aborts. A path with two points or fewer aborts
     * both before and after resampling.
     */
    private void compute() throws ElevationSmootherException {

        LocationPath path = this.mPath;
        if (path.getCountOfPoints() <= 2) {
            mAsyncTaskInProgress = false;
            throw new ElevationSmootherException("Abort graph serie generation");
        }

        int countOfPoints = Math.max(2, (int) ((path.getDistance()) / MIN_STEP_GRAPH));
        // limit the number of points
        if (countOfPoints > this.mMaximumPointsForUniform)
            countOfPoints = this.mMaximumPointsForUniform;
        if (countOfPoints <= 2) {
            mAsyncTaskInProgress = false;
            throw new ElevationSmootherException("Abort graph serie generation");
        }

        if (mUseDtmOnly) {
            path = path.uniform(countOfPoints, DtmUtils.getHgtReader());
        } else {
            path = path.uniform(countOfPoints, null);
        }

        if (path.getCountOfPoints() <= 2) {
            mAsyncTaskInProgress = false;
            throw new ElevationSmootherException("Abort graph serie generation");
        }

        // With DTM only, every resampled point must have a DTM elevation; a NaN or
        // Double.MIN_VALUE reading aborts the whole series with "No Info" instead of leaving gaps.
        if (mUseDtmOnly) {
            // replace the elevations with the DTM ones
            for (int i = 0; i < path.getCountOfPoints(); i++) {
                double lat = path.getLocationAtIndex(i).getLatitude();
                double lon = path.getLocationAtIndex(i).getLongitude();
                double alt = DtmUtils.getHgtReader().getElevationFromHgt(lat, lon);
                // No DTM value (no elevation file for the point): no graph.
                if (Double.isNaN(alt) || alt == Double.MIN_VALUE)
                    throw new ElevationSmootherException("No Info");
                path.getLocationAtIndex(i).setElevation((float) alt);
            }
        }

        double lowessAlpha = 0.1;
        int lowessIter = 1;

        ArrayList<DataPoint> elevations = new ArrayList<DataPoint>();

        ArrayList<Double> Xarray = new ArrayList<Double>();
        ArrayList<Double> Yarray = new ArrayList<Double>();

        // X values are evenly spaced rather than measured along the path: with 12,400 and 248
        // points each step is 50, so point i sits at i*50.
        double distRepart = path.getDistance() / countOfPoints; // every series (dist, alt) are generated regularly.
        for (int i = 0; i < path.getCountOfPoints(); i++) {
            double alt = path.getLocationAtIndex(i).getElevation();
            double dist = i * distRepart;
            Xarray.add(dist);
            Yarray.add(alt);
        }

        ArrayList<Double> out = new ArrayList<Double>(Xarray.size());
        // LOWESS with span 0.1 and one robustness iteration fills out with one smoothed elevation
        // per X value.
        Lowess.lowess(Xarray, Yarray, lowessAlpha, lowessIter, out);

        for (int i = 0; i < Xarray.size(); i++)
            elevations.add(new DataPoint(Xarray.get(i), out.get(i)));

        int rowsCount = elevations.size();
        DataPoint[] finalDataSource = new DataPoint[rowsCount];
        elevations.toArray(finalDataSource);
        double minLowess = Double.MAX_VALUE, maxLowess = -Double.MAX_VALUE;
        for (int i = 0; i < finalDataSource.length; i++) {
            if (minLowess > finalDataSource[i].getY())
                minLowess = finalDataSource[i].getY();
            if (maxLowess < finalDataSource[i].getY())
                maxLowess = finalDataSource[i].getY();
        }
        // A smoothed series whose minimum equals its maximum is rejected, so the graph never
        // receives a flat range.
        if (minLowess == maxLowess)
            throw new ElevationSmootherException("Abort graph serie generation to protect the graph: " + minLowess + " / " + maxLowess);

        // Stored only on success; every failure leaves mResult null, so the next getDataPoints
        // call recomputes.
        this.mResult = finalDataSource;

    }

    /**
     * Returns early, leaving mDoneResult null, unless the GPS tracker service is running, follows
     * a trail and has outside alarm state 0, and both mResult and the navigation info exist. The
     * cut point is the last X times getCurrentPercentage(); with a last X of 12,350 and 0.4, only
     * points with X below 4,940 are kept.
     */
    private void computeDone() {
        GPSTrackerService serviceRunner = (GPSTrackerService) ServiceRunner.getRunner(GPSTrackerService.class).getService();
        if (serviceRunner == null)
            // service not running
            return;
        if (serviceRunner.getTrailFollowingChecker() == null)
            return;
        // only process while the outside alarm state is 0
        if (serviceRunner.getOutsideAlarmState() != 0)
            return;
        if (mResult == null)
            return;

        ProgressInfo navInfo = serviceRunner.getTrailFollowingChecker().getNavInfo();
        if (navInfo == null)
            return;

        DataPoint lastPoint = mResult[mResult.length - 1];
        double totalDistance = lastPoint.getX();

        GLog.i("Graph", "computeDone()");

        double totalPassed = totalDistance * navInfo.getCurrentPercentage();

        ArrayList<DataPoint> partialData = new ArrayList<DataPoint>();
        for (int i = 0; i < mResult.length; i++) {
            if (mResult[i].getX() < totalPassed)
                partialData.add(new DataPoint(mResult[i].getX(), mResult[i].getY()));
        }
        DataPoint[] finalDataSource = new DataPoint[partialData.size()];
        partialData.toArray(finalDataSource);

        this.mDoneResult = finalDataSource;
    }

    /**
     * Retries computeDone on each call until it produces an array; once set, later progress no
     * longer changes the returned result.
     */
    public DataPoint[] getDoneDataPoints() {
        if (this.mDoneResult == null) {
            this.computeDone();
        }
        return this.mDoneResult;
    }

    /**
     * Computes lazily and passes on the ElevationSmootherException thrown when the path cannot be
     * graphed.
     */
    public DataPoint[] getDataPoints() throws ElevationSmootherException {
        if (this.mResult == null) {
            this.compute();
        }
        return this.mResult;
    }

    public void doJob(final Callback cb) {

        final Handler handler = new Handler();
        Runnable toPost = new Runnable() {

            @Override
            public void run() {
                mAsyncTaskInProgress = true;
            }
        };
        Thread asyncTask = new Thread(toPost);
        asyncTask.start();

    }

}
