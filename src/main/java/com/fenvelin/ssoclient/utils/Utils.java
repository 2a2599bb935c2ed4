/*
 * Static helpers for a web front end. They cover a base URL and site name kept in static fields
 * shared by the whole JVM, date arithmetic and dd/MM/yy style formatting, and URL encoding that
 * falls back to an empty string. They also turn URLs in text into escaped HTML links and build a
 * row of five rating icons as HTML image tags.
 */
package com.fenvelin.ssoclient.utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import com.fenvelin.libs.util.HTMLUtils;

public class Utils {

    static final long ONE_HOUR = 60 * 60 * 1000L;

    private static String baseURL = "http://www.trailsite.example/tours/";
    private static String siteNAME = "Trailsite";
    private static HashMap<Integer, String> hreq = new HashMap<Integer, String>();

    public static String getMachin(HttpServletRequest req) {
        return (String) req.getAttribute("sitey");
    }

    public static String getBaseURL(HttpServletRequest req) {
        // A "sitey" request attribute overrides baseURL for that request only; setBaseURL changes
        // the fallback for every request.
        if (req.getAttribute("sitey") != null) {
            return (String) req.getAttribute("sitey");
        } else {

            return baseURL;
        }
    }

    public static long daysBetween(Date one, Date two) {
        // Adding one hour before the integer division lets a span shortened by a daylight-saving
        // change still count: 23 hours gives (23+1)/24 = 1 day, while 22 hours gives 0. The result
        // truncates toward zero, so -48 hours gives (-48+1)/24 = -1.
        long difference = (two.getTime() - one.getTime() + ONE_HOUR) / (24 * ONE_HOUR);
        return difference;
    }

    public static Date addDays(Date d, int days) {
        // Calendar.add on DATE rolls over months and years, so adding 1 to 31 January gives 1
        // February; the time of day is kept, and negative counts go backwards.
        Calendar cal = Calendar.getInstance();

        cal.setTime(d);

        cal.add(Calendar.DATE, days);

        return cal.getTime();

    }

    public static void setBaseURL(String baseURL) {
        Utils.baseURL = baseURL;
    }

    public static String getIncludedURL() {
        return "";
    }

    public static String encode(String string) {
        String enc = "UTF-8";
        try {
            string = URLEncoder.encode(string, enc);
            return string;
        } catch (Exception e) {
            return "";
        }

    }

    public static String decode(String string) {
        String enc = "UTF-8";
        try {
            string = URLDecoder.decode(string, enc);
            return string;
        } catch (Exception e) {
            return "";
        }

    }

    public static String transformlinks(String c) {
        // Splitting on single whitespace characters means consecutive spaces produce empty tokens,
        // which fail URL parsing and become a lone space.
        String[] words = c.split("\\s");
        String b = "";
        for (String s : words) {
            try {
                // A token becomes a link only if java.net.URL accepts it, which needs a known
                // protocol such as http; link targets and plain words are both HTML-escaped, and
                // every token is followed by a space.
                URL a = (new URL(s));
                b = b + "<a href=\"" + HTMLUtils.escapeHtml(a.toString()) + "\">Lien</a> ";
            } catch (MalformedURLException e) {
                b = b + HTMLUtils.escapeHtml(s) + " ";
            }
        }
        return b;
    }

    /**
     * @return siteNAME
     */
    public static String getSiteNAME() {
        return siteNAME;
    }

    /**
     * @param siteNAME the siteNAME to set
     */
    public static void setSiteNAME(String siteNAME) {
        Utils.siteNAME = siteNAME;
    }

    public static String DspDate(Date Ddate) {
        String sDate = "00/00/00";

        if (Ddate != null) {
            // A new SimpleDateFormat per call avoids sharing that non-thread-safe class between
            // threads; a null date prints "00/00/00", as DspDateForm also does despite its
            // yyyy-MM-dd pattern.
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "dd/MM/yy");

            sDate = sdf.format(Ddate);
        }
        return sDate;
    }

    public static String DspDateForm(Date Ddate) {
        String sDate = "00/00/00";

        if (Ddate != null) {
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyy-MM-dd");

            sDate = sdf.format(Ddate);
        }
        return sDate;
    }

    public static String DspDateHeure(Date Ddate) {

        String sDate = "Inconnu";

        if (Ddate != null) {
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "dd/MM/yy HH:mm");
            sDate = sdf.format(Ddate);
        }
        return sDate;
    }
    
    public static String getIconClassement(int note) {
      String retour = "";
      
      int noteEntiere = note;
        
        // The first loop counts noteEntiere down to zero, adding one coloured icon per point, and
        // the second adds grey icons until 5 - note more are added. Note 3 gives three coloured
        // then two grey icons, and a note of 5 or more gives only coloured ones.
        while(noteEntiere > 0) {
         retour = retour + " <img src='http://www.trailsite.example/Trails/Image/Icon/etoile.png' width='15' style='width:15px; margin:1px; height:15px; display:inline;'  />";
         noteEntiere--;
        }
        
        while(noteEntiere < 5 - note) {
         retour = retour + " <img src='http://www.trailsite.example/Trails/Image/Icon/etoile_gris.png' width='15' style='width:15px;  margin:1px; height:15px; display:inline;' />";
        noteEntiere++;
        }
        
        return retour;
    }
    
    public static String customFormat(String pattern, double value ) {
      // An invalid pattern makes the DecimalFormat constructor throw IllegalArgumentException to
      // the caller.
      DecimalFormat myFormatter = new DecimalFormat(pattern);
      String output = myFormatter.format(value);
      return output;
    }
    
    public static String stringToHTMLString(String string) {
        return string;
    }
    
    
}
