/*
 * Runs a batch of callables on a fixed pool and gathers their results into a list supplied by the
 * caller. Callables are queued with addCallable. awaitExecution then runs them all, waits, appends
 * each non-null result in submission order and shuts the pool down, so one instance serves a
 * single batch.
 */
package com.fenvelin.libs.thread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ParallelTaskScheduler<T> {
    private ExecutorService mThreadPool;
    private ArrayList<Callable<T>> mCallables = new ArrayList<>();
    private List<T> mCollectables;

    public ParallelTaskScheduler(int threadPoolSize, List<T> collectables) {
        mThreadPool = Executors.newFixedThreadPool(threadPoolSize, ThreadUtils.getDefaultThreadFactory());
        mCollectables = collectables;
    }

    public void addCallable(Callable callable) {
        mCallables.add(callable);
    }

    public List<T> awaitExecution() {
        List<Future<T>> collectedFuturs;
        try {
            collectedFuturs = mThreadPool.invokeAll(mCallables);
            for(Future<T>futur : collectedFuturs) {
                try {
                    // A task that threw or returned null adds nothing, and the remaining results
                    // are still collected. The returned list is the one passed to the constructor.
                    T result = futur.get();
                    if (result != null) {
                        mCollectables.add(result);
                    }
                } catch (InterruptedException | ExecutionException e) {

                }
            }
        } catch (InterruptedException e) {

        }
        ThreadUtils.killThreadPool(mThreadPool);
        return mCollectables;
    }
}
