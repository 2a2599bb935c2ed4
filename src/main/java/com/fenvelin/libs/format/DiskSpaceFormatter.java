/*
 * Turns a byte count into a localized size string in KB, MB or GB. format divides bytes by 1024²
 * to get MB, then derives KB and GB from MB by multiplying or dividing by 1000. The format
 * constant picks the unit and the number of fraction digits. term appends the unit label when
 * mDisplayUnit is set; a French locale gets Ko/Mo/Go, and every other locale gets KB/MB/GB.
 */
package com.fenvelin.libs.format;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class DiskSpaceFormatter {
    public final static int FORMAT_SHORT = 1;
    public final static int FORMAT_INTELLIGENT = 2;
    public final static int FORMAT_INTELLIGENT_DECIMAL = 3;
    public final static int FORMAT_LONG = 4;

    private boolean mDisplayUnit = true;

    private Locale mLocale;
    private int mFormat;

    public DiskSpaceFormatter(int format, Locale locale){
        mFormat = format;
        mLocale = locale;
    }

    public boolean isUnitDisplayed() {
        return mDisplayUnit;
    }

    public void setUnitDisplay(boolean displayUnit) {
        mDisplayUnit = displayUnit;
    }

    /**
     * The array index is the unit argument of term: 0 is KB, 1 is MB, 2 is GB. Only the language
     * code "fr" is checked.
     */
    public String[] getUnits() {
        if (mLocale.getLanguage().equals("fr")) {
            return new String[]{"Ko", "Mo", "Go"};
        } else {
            return new String[]{"KB", "MB", "GB"};
        }
    }

    private String term(String text, int unit){
        return mDisplayUnit
                ? text + " " + getUnits()[unit]
                : text;
    }

    public String format(long size){
        int maxDigits, minDigits;
        minDigits = 0;

        // For example, 5,242,880 bytes gives 5.0.
        double sizeInMO = (double)size/(1024d*1024d);

        if (mFormat == FORMAT_INTELLIGENT
                || mFormat == FORMAT_INTELLIGENT_DECIMAL){
            // For example, 524,288 bytes is 0.5 MB, which gives 500 and prints "500 KB" in an
            // English locale.
            if (sizeInMO < 1){ // Moins de un Mo, afficher en Ko
                NumberFormat format = DecimalFormat.getInstance(mLocale);
                format.setMaximumFractionDigits(0);
                format.setMinimumFractionDigits(0);
                double sizeInKO = sizeInMO*1000;
                return term(format.format(sizeInKO),0);

            } else if (sizeInMO > 1000){ // plus de un Go, afficher en Go
                maxDigits = 1;
                NumberFormat format = DecimalFormat.getInstance(mLocale);
                format.setMaximumFractionDigits(maxDigits);
                format.setMinimumFractionDigits(minDigits);
                double sizeInGO = sizeInMO / 1000;
                return term(format.format(sizeInGO), 2);

            } else {
                // INTELLIGENT rounds MB to whole numbers and INTELLIGENT_DECIMAL keeps one digit.
                // For example, 12.34 MB prints "12 MB" or "12.3 MB".
                maxDigits = (mFormat == FORMAT_INTELLIGENT) ? 0:1;
                NumberFormat format = DecimalFormat.getInstance(mLocale);
                format.setMaximumFractionDigits(maxDigits);
                format.setMinimumFractionDigits(minDigits);
                return term(format.format(sizeInMO),1);
            }

        } else if (mFormat == FORMAT_SHORT){
            // SHORT always shows whole GB. For example, 400 MB gives 0.4 and prints "0 GB".
            minDigits = 0;
            maxDigits = 0;
            NumberFormat format = DecimalFormat.getInstance(mLocale);
            format.setMaximumFractionDigits(maxDigits);
            format.setMinimumFractionDigits(minDigits);
            double sizeInGo = sizeInMO / 1000;
            return term(format.format(sizeInGo), 2);
        } else {
            // FORMAT_LONG and any unknown format print MB with exactly two decimals. For example,
            // 5.0 prints "5.00 MB".
            minDigits = 2;
            maxDigits = 2;
            NumberFormat format = DecimalFormat.getInstance(mLocale);
            format.setMaximumFractionDigits(maxDigits);
            format.setMinimumFractionDigits(minDigits);
            return term(format.format(sizeInMO), 1);
        }
    }

}
