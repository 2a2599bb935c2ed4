/*
 * Holds the progress counters of a tile cache download. Every accessor is synchronized on the
 * instance, so threads can update and read the counters without losing increments. Done tiles are
 * successes plus failures, and pending tiles are the total minus done. The percentage is done
 * divided by the total. Existing and not-found tiles are also added to the success count, so they
 * count as done.
 */
package com.fenvelin.libs.maps;

public class GMapCacheDownloaderInfo {
    private int tilesTotal = 0;
    private int tilesSuccess = 0;
    private int tilesFailed = 0;
    private int tilesExists = 0;
    private int tiles404 = 0;
    private long durationInMilis = 0;
    private int currentTile = 0;

    /**
     * Returns a fraction, not a percent: 30 successes and 10 failures out of 80 give 40 / 80.0 =
     * 0.5.
     */
    public synchronized float getPercentage(){
        float perc = (tilesSuccess + tilesFailed) / (tilesTotal * 1.0f);
        return perc;
    }

    public synchronized int getPendingTiles(){
        return tilesTotal - (tilesSuccess + tilesFailed);
    }

    public synchronized int getDoneTiles(){
        return tilesSuccess + tilesFailed;
    }

    public synchronized int getTilesTotal() {
        return tilesTotal;
    }

    public synchronized void setTilesTotal(int tilesTotal){
        this.tilesTotal = tilesTotal;
    }

    public synchronized long getDuration(){
        return durationInMilis;
    }

    public synchronized void setDuration(long milis){
        this.durationInMilis = milis;
    }

    public synchronized int getTilesSuccess() {
        return tilesSuccess;
    }

    public synchronized int getTilesFailed() {
        return tilesFailed;
    }

    public synchronized int getTilesExists(){
        return tilesExists;
    }

    public synchronized int getNotFoundTiles(){
        return tiles404;
    }

    public synchronized int getCurrentTile() {
        return currentTile;
    }

    public synchronized void incrementSuccessTiles(){
        tilesSuccess++;
    }
    public synchronized void incrementSuccessTiles(int increment){
        tilesSuccess += increment;
    }
    public synchronized void incrementFailedTiles(){
        tilesFailed++;
    }
    public synchronized void incrementFailedTiles(int increment){
        tilesFailed += increment;
    }
    /**
     * Overwrites the failure count instead of adding to it; despite its name, the argument is the
     * new total.
     */
    public synchronized void setFailedTiles(int increment){
        tilesFailed = increment;
    }
    public synchronized void setSuccessTiles(int increment){
        tilesSuccess = increment;
    }
    /**
     * Each existing tile also counts as a success, so it raises getDoneTiles and the percentage as
     * well.
     */
    public synchronized void incrementExistingTiles(){
        tilesExists++;
        tilesSuccess++;
    }
    public synchronized void incrementExistingTiles(int increment){
        tilesExists+= increment;
        tilesSuccess+= increment;
    }
    /**
     * A not-found tile is likewise added to the success count, so it counts as done rather than
     * failed.
     */
    public synchronized void incrementNotFoundTiles(){
        tiles404 ++;
        tilesSuccess++;
    }

    public synchronized void incrementNotFoundTiles(int increment){
        tiles404 += increment;
        tilesSuccess += increment;
    }
    public synchronized void incrementCurrentTile(){
        currentTile++;
    }


    /**
     * The count is clamped at zero, so a negative amount can step back but never below 0: at 3, an
     * amount of -5 leaves 0.
     */
    public synchronized void incrementCurrentTile(int amount){
        currentTile+= amount;
        if (currentTile < 0){
            currentTile = 0;
        }
    }

    public synchronized void setCurrentTile(int current){
        currentTile = current;
        if (currentTile < 0){
            currentTile = 0;
        }
    }
    @Override
    public String toString(){
        return "Total: " + getTilesTotal() + "  Success: " + getTilesSuccess() + "  Failed: " + getTilesFailed() + "  Exists: " + getTilesExists() + "  404: " + getNotFoundTiles();
    }

}
