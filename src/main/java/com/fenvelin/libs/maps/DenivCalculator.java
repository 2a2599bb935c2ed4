/*
 * Computes the elevation gain, loss, total and altitude range of a path, and keeps results in a
 * small static cache. The main calculateDeniv overload first checks the cache and stores a
 * placeholder marked as computing. It then simplifies the path, resamples it evenly along its
 * length and reads each point's elevation from the hgt reader. Next it optionally smooths the
 * elevations with Lowess and a centered moving average, and sums the rises and drops that pass a
 * threshold. The other overloads only fill in defaults, and the placeholder lets a second caller
 * with the same key wait instead of recomputing.
 */
package com.fenvelin.libs.maps;

import com.fenvelin.libs.math.Lowess;
import com.fenvelin.libs.util.GLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DenivCalculator {


    private static final int DENIV_INFO_CACHE_SIZE = 20;

    /**
     * Maps a key either to a finished DenivInfo or to a placeholder whose computing flag is true;
     * it is a plain HashMap read and written from static methods.
     */
    private static final Map<String, DenivInfo> denivInfoCache = new HashMap<String, DenivInfo>(DENIV_INFO_CACHE_SIZE);

    public static DenivInfo calculateDeniv(LocationPath locationPath, AbstractHgtReader hgtReader){
        return calculateDeniv(locationPath, hgtReader, "");
    }

    public static DenivInfo calculateDeniv(LocationPath locationPath, AbstractHgtReader hgtReader, String logPrefix){
        // Defaults: no threshold (-1), resampling every 10 units of path length, a 13-point
        // average window, and smoothing on, since only a smoothing value of -1 turns it off.
        return calculateDeniv(locationPath, -1, 10, 13, 0.01, hgtReader, logPrefix);
    }

    public static DenivInfo calculateDeniv(LocationPath locationPath, final int seuil, int intervalleEnM, int moyenne, double smoothing, HgtReader hgtReader){
        return calculateDeniv(locationPath, seuil, intervalleEnM, moyenne, smoothing, hgtReader, "");
    }

    private static void addDenivInfoToCache(String key, DenivInfo denivInfo){
        // Eviction is all-or-nothing: once 20 entries are held, the whole map is cleared before
        // the put, so the 21st distinct key leaves the cache with one entry. This also happens
        // when the key being put is already present.
        if(denivInfoCache.size() == DENIV_INFO_CACHE_SIZE){
            GLog.v("DENIV INFO CACHE is full - clearing");
            denivInfoCache.clear();
        } else{
            GLog.v("DENIV INFO CACHE contains "+denivInfoCache.size()+" elements");
        }
        GLog.v("DENIV INFO CACHE - adding key = "+key+" - value = "+denivInfo.toString());
        denivInfoCache.put(key, denivInfo);
    }

    public static DenivInfo calculateDeniv(LocationPath locationPath, final int seuil, int intervalleEnM, int moyenne, double smoothing, AbstractHgtReader hgtReader, String logPrefix){

        // With default settings the key looks like <hash>_-1_10_13_0.01; when no log prefix is
        // given, that key plus a space becomes the prefix.
        String key = locationPath.getSimpleHashString()+"_"+seuil+"_"+intervalleEnM+"_"+moyenne+"_"+smoothing;
        if(logPrefix == null || logPrefix.equals("")){
            logPrefix = key+" ";
        }

        DenivInfo info = denivInfoCache.get(key);
        if(info != null){
            int counter = 0;
            // A placeholder means another call is computing this key, so the loop polls every 3
            // seconds up to 20 times, about 60 seconds, reusing the cache size constant as its
            // retry limit.
            while (info != null && info.isComputing() && counter<DENIV_INFO_CACHE_SIZE){
                GLog.v("DENIV INFO CACHE - computing for key = "+key+" - retrying later");
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    // An interrupt is only printed and polling continues.
                    e.printStackTrace();
                }
                info = denivInfoCache.get(key);
                counter++;
            }
            if(info != null && !info.isComputing()){ // in case computation lasts more than 1 minute
                GLog.v("DENIV INFO CACHE - found in cache for key = "+key+" : "+info.toString());
                return info;
            } else if(info != null) {
                GLog.v("DENIV INFO CACHE - computation still not finished for key = "+key+" - removing in cache");
                denivInfoCache.remove(key);
            }
        }
        GLog.v("DENIV INFO CACHE - not found in cache for key = "+key);
        // The placeholder is stored before any work so that concurrent callers with the same key
        // wait. Every early exit below removes or replaces it, and the final put overwrites it.
        DenivInfo denivInfoToCache = new DenivInfo();
        denivInfoToCache.setComputing(true);
        addDenivInfoToCache(key, denivInfoToCache);

        Date time = new Date();
        double totalLength = locationPath.getLength();
        GLog.v(logPrefix+ locationPath.getCountOfPoints()+ " points");
        GLog.v(logPrefix+"Simplifying ...");
        LocationPath simp = locationPath.simplify();
        int simpN = simp.getCountOfPoints();
        GLog.v(logPrefix+simpN + " points");
        // Fewer than two points leave no segment to measure, so the result carries only the point
        // count and null figures.
        if(simpN<2){
            GLog.v(logPrefix+"Cannot compute denivinfo - not enough points after simplifying");
            denivInfoCache.remove(key);
            return new DenivInfo(null, null, null, simpN, null, null);
        }
        if(intervalleEnM != -1) {
            GLog.v(logPrefix+"Sampling ...");
            // The point count for even resampling is the path length divided by the interval,
            // truncated: a length of 2345 with interval 10 gives 234 points. This count, not the
            // simplified one, is what the result reports as points used.
            int N2 = (int) (totalLength / intervalleEnM);
            simpN = N2;
            if(N2<2) {
                GLog.v(logPrefix+"Cannot compute denivinfo - not enough points after simplifying");
                denivInfoCache.remove(key);
                return new DenivInfo(null, null, null, N2, null, null);
            }
            simp = simp.uniform(N2, hgtReader);
        }
        int N2 = simp.getSize();
        if(N2<2) {
            GLog.v(logPrefix+"Cannot compute denivinfo - not enough points after sampling");
            denivInfoCache.remove(key);
            return new DenivInfo(null, null, null, simpN, null, null);
        }
        GLog.v(logPrefix+"Obtaining altitudes ...");
        double maxalt = Double.MIN_VALUE;
        double minalt = Double.MAX_VALUE;
        Double alt;
        for(int i=0; i<N2; i++){
            Location loc = simp.getLocationAtIndex(i);
            alt = hgtReader.getElevationFromHgt(loc.getLatitude(), loc.getLongitude());
            // A NaN elevation ends the run. Unlike the other early exits, this null result
            // replaces the placeholder in the cache, so later calls with this key get it back at
            // once.
            if(alt.isNaN()){
                GLog.v("altitude NaN");
                DenivInfo result = new DenivInfo(null, null, null, simpN, null, null);
                addDenivInfoToCache(key, result);
                return result;
            }
            if(alt > maxalt){
                maxalt = alt;
            }
            if(alt < minalt){
                minalt = alt;
            }
            // Each sampled Location now carries its elevation, which the smoothing, averaging and
            // summing steps read back.
            loc.setElevation((float) alt.doubleValue());
        }
        if(smoothing != -1) {

            int N = simp.getCountOfPoints();
            ArrayList<Double> xa = new ArrayList<Double>(N);
            ArrayList<Double> ya = new ArrayList<Double>(N);
            for(int i=0; i<N; i++){
                Location loc = simp.getLocationAtIndex(i);
                // The x values are the distance along the path at each even step, i times the
                // interval; the y values are the elevations just read.
                xa.add(Double.valueOf((double) i*intervalleEnM));
                ya.add((double)loc.getElevation());
            }

            GLog.v(logPrefix + "Smoothing ...");
            ArrayList<Double> yval = new ArrayList<Double>(xa.size());
            // The Lowess bandwidth is the share of points in the average window: 13 points out of
            // 234 gives about 0.056, so the window spans about the same number of points whatever
            // the path length.
            Lowess.lowess(xa, ya, Double.valueOf(((double)moyenne)/(xa.size())), 1, yval);
            // TODO : ajuster le paramètre "moyenne" à intervalle entre points variable
            int N2Lowess = yval.size();
            LocationPath smoothed = new LocationPath(N2Lowess);
            for (int i=0; i<N2Lowess; i++){
                // Smoothed values are written into the same Location objects. A point that throws
                // is printed and left out, so the smoothed path can be shorter than yval.
                try{
                    Double altInt = yval.get(i);
                    Location loc = simp.getLocationAtIndex(i);
                    loc.setElevation(altInt.floatValue());
                    smoothed.addLocation(loc);
                } catch(Exception ex){
                    ex.printStackTrace();
                }
            }
            simp = smoothed;
        }

        if(moyenne != -1) {
            GLog.v("Appling average ...");
            // The average is written into copies so that each window reads the unaveraged
            // elevations from simp, not values already replaced earlier in this loop.
            LocationPath moy = new LocationPath(N2);
            for(int i=0; i<N2; i++){
                Location loc = simp.getLocationAtIndex(i);
                Location location = new Location(loc.getLatitude(), loc.getLongitude(), loc.getElevation(), loc.getTime());
                moy.addLocation(location);
            }
            // The window is centered and holds moyenne points: with 13 the half-width is 6, so
            // point 10 averages indexes 4 to 16. Near the ends the window is clipped, so point 0
            // averages indexes 0 to 6, only 7 points.
            int moyenne2 = (moyenne-1)/2;
            for(int i=0  ; i<N2 ; i++){
                int h1 = i-moyenne2;
                if(h1<0) h1=0;
                int h2 = i+moyenne2;
                if(h2 > (N2-1)) h2 = N2-1;
                int nmoy = h2-h1+1;
                if(nmoy>0){
                    // Sum is a double, so fractional elevations are kept when averaging.
                    double somme = 0;
                    for (int c=h1; c<=h2; c++){
                        somme += (double) simp.getLocationAtIndex(c).getElevation();
                    }
                    double moyenneAlti = somme/((double)nmoy);
                    moy.getLocationAtIndex(i).setElevation((float) moyenneAlti);
                }
            }
            simp = moy;
        }
        // The threshold is only logged here; the summing loop below applies it.
        if(seuil != -1) {
            GLog.v(logPrefix+"Applying seuil ...");
        }
        // altPrecedente holds the last accepted elevation, not the previous point's. It starts
        // null so that the first point only sets the reference.
        Double altPrecedente = null;
        double difference;
        double posden = 0.0;
        double negden = 0.0;

        N2 = simp.getSize();
        for (int i=0; i<N2 ; i++) {
            Location loc = simp.getLocationAtIndex(i);
            double diff;
            double altActuelle = loc.getElevation();
            if(altPrecedente != null) {
                diff = altActuelle - altPrecedente;
                // A change no larger than seuil is skipped without moving the reference, so small
                // steps add up until they pass it. With seuil 5 and elevations 100, 103, 107, the
                // 3 is skipped and +7 is counted from 100. With seuil -1 every change counts.
                if(Math.abs(diff)> seuil || seuil==-1) {
                    altPrecedente = altActuelle;
                }
                else continue; // mauvais pour le prochain point
            }
            else //1er point
            {
                altPrecedente = altActuelle;
                continue;
            }
            if(diff > 0) posden += diff;
            else negden -= diff;
        }
        Date timeAfter = new Date();
        GLog.v(logPrefix+"Finished in "+((timeAfter.getTime()-time.getTime())/1000)+" seconds");
        // Each figure is rounded on its own, and the total is rounded from the unrounded sum, so a
        // gain of 0.5 and a loss of 0.5 give 1, 1 and a total of 1.
        DenivInfo result = new DenivInfo(Double.valueOf(Math.round(posden)), Double.valueOf(Math.round(negden)), Double.valueOf(Math.round(posden+negden)), simpN, Double.valueOf(Math.round(maxalt)), Double.valueOf(Math.round(minalt)));
        addDenivInfoToCache(key, result);
        return result;
    }
}
