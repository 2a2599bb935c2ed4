/*
 * Computes and caches slope arrays per whole-degree cell. Each task fetches the cell's grid cross
 * from the GridProvider and hands it to the SlopeAlgorithm with the configured multiplier and cell
 * size. Results are shared Futures from the inherited cache, so a cell's slopes are computed once
 * while cached. A failed or interrupted computation returns slopesZero, a zero-filled array sized
 * to the grid provider's height and width.
 */
package com.fenvelin.slopator.dem.providers.impl;

import com.fenvelin.slopator.dem.Grid;
import com.fenvelin.slopator.dem.SlopeAlgorithm;
import com.fenvelin.slopator.dem.SlopeProvider;
import com.fenvelin.slopator.dem.providers.GridProvider;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class CachedSlopeProvider extends LatLonFutureProvider<double[][]>  implements SlopeProvider
{
    private final double multiplier;
    private final double cellSize;
    private final GridProvider gridProvider;
    private final SlopeAlgorithm slopeAlgorithm;
    private final double[][] slopesZero;

    public CachedSlopeProvider(ExecutorService executorService, int maxCacheSize, double multiplier, double cellSize, GridProvider gridProvider, SlopeAlgorithm slopeAlgorithm)
    {
        super(executorService, maxCacheSize);
        this.multiplier = multiplier;
        this.cellSize = cellSize;
        this.gridProvider = gridProvider;
        this.slopeAlgorithm = slopeAlgorithm;

        // Sized once from the grid provider; getW and getH read their dimensions from this array,
        // so they reflect the grid size at construction time.
        slopesZero = new double[gridProvider.getH()][gridProvider.getW()];
    }

    @Override
    protected Callable<double[][]> getCallable(final int latitude, final int longitude)
    {
        return new Callable<double[][]>() {
            @Override
            public double[][] call() throws Exception
            {
                Grid[][] gridArray = gridProvider.getGridArray(latitude, longitude);
                // Passes latitude and latitude + 1, the edges of the one-degree cell, along with
                // the grid cross.
                return slopeAlgorithm.getSlopes(gridArray,multiplier,cellSize, latitude, latitude + 1);
            }
        };
    }

    @Override
    public double[][] getSlopes(int latitude, int longitude)
    {
        double[][] slopes;
        try
        {
            Future<double[][]> doubleFuture = getFuture(latitude, longitude);
            // Waits on the shared Future; every thread asking for the same cell blocks on the same
            // computation.
            slopes = doubleFuture.get();
        } catch (InterruptedException | ExecutionException e)
        {
            System.out.printf("CachedSlopeProvider: lat = %+02d lon = %+03d FAILED !\n", latitude, longitude);
            e.printStackTrace();
            slopes = slopesZero;
        }
        return slopes;
    }

    @Override
    public int getW()
    {
        return slopesZero[0].length;
    }

    @Override
    public int getH()
    {
        return slopesZero.length;
    }
}
