/*
 * Runs an ElevationSmoother's getDataPoints on a new background thread and delivers the series, or
 * the exception, to a Callback on the thread that called doJob. Both constructors just wrap a
 * smoother, so a result cached by that smoother is reused by later jobs.
 */
package com.belveria.service;

import android.os.Handler;

import com.fenvelin.libs.maps.LocationPath;
import com.jjoe64.graphview.series.DataPoint;

public class ElevationSmootherJob {

    private ElevationSmoother mES;
    
    public interface Callback {
        public void onJobDone(Object result);
        public void onJobFailed(Exception e);
    }

    private boolean mAsyncTaskInProgress = false;
    
    public ElevationSmootherJob(ElevationSmoother es) {
        this.mES = es;
    }

    public ElevationSmootherJob(LocationPath path, int maximumPointsForUniform, boolean useDtmOnly) {
        this.mES = new ElevationSmoother(path, maximumPointsForUniform, useDtmOnly);
    }

    public void doJob(final Callback cb) {

        // new Handler() binds to the calling thread's Looper, so doJob must be called from a
        // thread that has one, and both callbacks run on that thread.
        final Handler handler = new Handler();
        Runnable toPost = new Runnable() {

            @Override
            public void run() {

                mAsyncTaskInProgress = true;

                try {
                    final DataPoint[] dataPointsArray = mES.getDataPoints();
                    // post back on the handler's thread
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            cb.onJobDone(dataPointsArray);
                        }

                    });
                } catch (final Exception e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            cb.onJobFailed(e);
                        }

                    });
                }
            }
        };
        Thread asyncTask = new Thread(toPost);
        asyncTask.start();

    }

}
