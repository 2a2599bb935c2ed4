package com.fenvelin.libs.maps;

import com.fenvelin.libs.graphics.PointF;

/**
 * Holds projected x/y plus zone, latitude band letter and hemisphere flag.
 */
public class UTMCoordinate extends PointF {
    private static String BANDS = "CDEFGHJKLMNPQRSTUVWX";
    private static int N_BAND_IDX = BANDS.indexOf('N');


    public int zone;
    public String band;
    public boolean inSouth;

    public UTMCoordinate(double x, double y, int zone, String band, boolean inSouth) {
        super(x, y);
        this.zone = zone;
        this.band = band;
        this.inSouth = inSouth;
    }

    /**
     * Indique si la lettre de bande donnée en entrée correspond bien à l'hémisphère Sud
     */
    public static boolean isInSouthHemisphere(String band) {
        // Accepts one letter from BANDS in either case; anything else throws.
        if (band == null || band.length() != 1 || BANDS.indexOf(band.toUpperCase()) == -1) {
            throw new IllegalStateException("band value is incorrect");
        }

        // Le N étant la bande qui sépare Nord et Sud, toute lettre antérieur est au sud
        return (BANDS.indexOf(band.toUpperCase()) >= N_BAND_IDX) ? false : true;
    }

    /**
     * Renvoie la bande correspondant à une latitude donnée
     */
    public static String getBand(double latitude) {
        if (latitude < -80 || latitude > 84) return "";

        // Bands are 8° tall starting at -80, e.g. latitude 50 gives index 16, band U; 84 gives
        // index 20, past the table, hence the fallback to X.
        int bandIdx = (int) Math.floor((latitude + 80) / 8);
        if (bandIdx >= 0 && bandIdx < BANDS.length()) return BANDS.charAt(bandIdx) + "";
        return "X";
    }

    public static int getZone(String band, double longitude) {
        if (band == null || band.length() != 1 || BANDS.indexOf(band.toUpperCase()) == -1) {
            throw new IllegalStateException("band value is incorrect");
        }

        // La zone est un nombre allant de 1 à 60
        int zone = (int) (Math.floor((longitude + 180) / 6) + 1);

        if (longitude == 180) {
            // Cas particulier - coordonnée 180° de longitude
            zone = 60;
        }

        // Cas particuliers de la Norvège et de la Svalbard

        // Norway :
        if (band.equals("V") && longitude > 3 && longitude < 7) {
            // Returns at once so the Svalbard rules below cannot apply.
            zone = 32;
            return zone;
        }

        // Svalbard :
        if (band.equals("X")) {
            // X 0-9 = 31X
            if (longitude >= 0 && longitude < 9) {
                zone = 31;
                // X 9-21 = 33X
            } else if (longitude >= 9 && longitude < 21) {
                zone = 33;
                // X 21-33 = 35X
            } else if (longitude >= 21 && longitude < 33) {
                zone = 35;
                // X 33-42 = 37X
            } else if (longitude >= 33 && longitude < 42) {
                zone = 37;
            }
        }

        // X-band longitudes outside 0..42 keep the standard zone.
        return zone;
    }

    @Override
    public String toString() {
        String finalBand = this.inSouth ? "S" : "N";
        return this.x + ", " + this.y + "," + this.zone + this.band + " (" + finalBand + ")";
    }

}
