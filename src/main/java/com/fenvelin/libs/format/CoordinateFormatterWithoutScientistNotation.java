/*
 * Formats doubles as plain decimals, never in scientific notation, through one shared static
 * formatter. The separator is always '.', and up to 16 fraction digits are kept with trailing
 * zeros dropped. For example, 1.5E-5 gives "0.000015" and 3.0 gives "3".
 */
package com.fenvelin.libs.format;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class CoordinateFormatterWithoutScientistNotation {
    private static DecimalFormat formatter = createFormatter();

    private static DecimalFormat createFormatter(){
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        // The other symbols follow the default locale, but the decimal separator is forced to '.',
        // so a comma locale still yields "1.5".
        symbols.setDecimalSeparator('.');
        // Gives the pattern "0.################": one required integer digit and up to 16 optional
        // fraction digits.
        String pattern = "0."+stringOfChar('#',16);

        DecimalFormat fmt = new DecimalFormat(pattern, symbols);
        return fmt;
    }

    public static String stringOfChar(char c, int count) {
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < count; ++i) {
            sb.append(c);
        }

        return sb.toString();
    }

    public static String writeNumber(double num){
        return formatter.format(num);
    }

}
