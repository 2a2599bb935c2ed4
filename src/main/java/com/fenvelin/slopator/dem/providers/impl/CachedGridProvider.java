/*
 * Loads elevation grids for whole-degree cells from .hgt files in one directory. Each cell is read
 * once on the executor, and its Future is kept in the inherited cache keyed by latitude and
 * longitude. getGrid and getGridArray both go through getFuture, so concurrent callers share one
 * read per cell. A cell whose file cannot be read, or whose task fails or is interrupted, yields
 * the shared gridZero instance, which isDefault recognises by identity. getGridArray gathers a
 * cross of five cells and starts all five reads before waiting on any.
 */
package com.fenvelin.slopator.dem.providers.impl;

import com.fenvelin.slopator.dem.Grid;
import com.fenvelin.slopator.dem.providers.GridProvider;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class CachedGridProvider extends LatLonFutureProvider<Grid> implements GridProvider
{

    private final String fileDir;
    private final int w;
    private final int h;
    /**
     * One w-by-h grid is returned for every missing or failed cell, so any change to it would show
     * up for all of them.
     */
    private final Grid gridZero;

    public CachedGridProvider(ExecutorService executorService, int maxCacheSize, String fileDir, int w, int h)
    {
        super(executorService, maxCacheSize);
        this.fileDir = fileDir;
        this.w = w;
        this.h = h;
        this.gridZero = new Grid(w, h);
    }

    @Override
    protected Callable<Grid> getCallable(final int latitude, final int longitude)
    {
        return new Callable<Grid>()
        {
            @Override
            public Grid call() throws Exception
            {
                // A fresh grid is made for each task; fromFile reports success, and when it
                // returns false this grid is dropped in favour of gridZero.
                Grid grid = new Grid(w,h);
                String fileName = getFileName(fileDir, latitude, longitude);
                return grid.fromFile(fileName) ? grid : getGridZero(fileName);
            }
        };
    }

    private static String getFileName(String fileDir, int latitude, int longitude)
    {
        // Produces names such as dir/N47W122.hgt for latitude 47, longitude -122, or
        // dir/S05E012.hgt for -5, 12. The hemisphere letter comes from the sign, latitude is
        // padded to two digits and longitude to three.
        return String.format("%s/%c%02d%c%03d.hgt",fileDir, latitude >= 0 ? 'N' : 'S', StrictMath.abs(latitude), longitude >= 0 ? 'E' : 'W', StrictMath.abs(longitude));
    }

    @Override
    public int getW()
    {
        return w;
    }

    @Override
    public int getH()
    {
        return h;
    }

    private Grid getGridZero(String fileName)
    {
        System.out.println("Grid Zero returned for " + fileName);
        return gridZero;
    }

    @Override
    public Grid getGrid(int longitude, int latitude)
    {
        Grid grid;
        try
        {
            // Blocks until the cell's read finishes; a failed task surfaces here as
            // ExecutionException and falls back to gridZero.
            Future<Grid> gridFuture = getFuture(latitude, longitude);
            grid = gridFuture.get();
        } catch (InterruptedException | ExecutionException e)
        {
            System.out.printf("CachedGridrovider: lat = %+02d lon = %+03d FAILED !\n", latitude, longitude);
            e.printStackTrace();
            grid = gridZero;
        }
        return grid;
    }

    private Grid getGridOrZero(final Future<Grid> future, final int latitude, final int longitude)
    {
        Grid grid;
        try
        {
            grid = future.get();
        } catch (InterruptedException | ExecutionException e)
        {
            System.out.printf("Unexpected exception for Lat: %+02d Lon: %+03d grid\n", latitude, longitude);
            e.printStackTrace();
            grid = gridZero;
        }
        return grid;
    }

    @Override
    public Grid[][] getGridArray(int latitude, int longitude)
    {
        // Longitude wraps at the antimeridian: the western neighbour of -180 is 179 and the
        // eastern neighbour of 179 is -180. Latitude is not wrapped.
        int previousLongitude = (longitude == -180) ? 179 : longitude - 1;
        int nextLongitude = (longitude == 179) ? -180 : longitude + 1;

        Future<Grid> futureLeftGrid = getFuture(latitude, previousLongitude);
        Future<Grid> futureMiddleGrid = getFuture(latitude, longitude);
        Future<Grid> futureRightGrid = getFuture(latitude, nextLongitude);


        // All five futures are requested before any get, so the reads can run in parallel. Row 0
        // holds latitude - 1, row 2 holds latitude + 1, and the corner slots stay null.
        int iUpperLatitude = latitude - 1;
        Future<Grid> futureUpperGrid = getFuture(iUpperLatitude, longitude);
        int iLowerLatitude = latitude + 1;
        Future<Grid> futureLowerGrid = getFuture(iLowerLatitude, longitude);

        return new Grid[][]
                {
                        {null, getGridOrZero(futureUpperGrid, iUpperLatitude, longitude), null},
                        {getGridOrZero(futureLeftGrid, latitude, previousLongitude), getGridOrZero(futureMiddleGrid, latitude, longitude), getGridOrZero(futureRightGrid, latitude, nextLongitude)},
                        {null, getGridOrZero(futureLowerGrid, iLowerLatitude, longitude), null}
                };
    }

    @Override
    public boolean isDefault(Grid grid)
    {
        // Identity check: only the shared fallback object counts, so a grid loaded from a file is
        // never reported as default.
        return gridZero == grid;
    }
}
