package com.fenvelin.libs.maps;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import java.util.ArrayList;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class personnalisée du WKTReader de JTS afin de pouvoir accepter les WKT en xy, xyz ou xyzm
 * Rappel grammaire WKT : [geomType] ([x y z m])
 *
 *
 * */
public class WKTSmartReader extends WKTReader {

    /**
     * Set only by isWKTOldFormat and read right after by read, so one instance must not parse
     * concurrently.
     */
    private String mCorrectedWKT = "";

    public WKTSmartReader() {
        super();
    }
    // Reconnaît toujours les WKT en xy
    @Override
    public Geometry read(final String wkt) throws ParseException {
        boolean isWKTOldFormat = isWKTOldFormat(wkt);
        if(isWKTOldFormat) {
            // Inputs with fewer than four numbers in a comma block go to JTS unchanged.
            return super.read(wkt);
        } else {
            return super.read(mCorrectedWKT);
        }
    }

    /** Teste si un object contenu dans le WKT est de format Old et le cas échéant donne la correction à appliquer
     * @param wkt chaine wkt à tester
     * @return Vrai si chaine wkt de format Old, sinon généère wkt corrigé dans la variable de classe mCorrectedWKT
     * et retourne Faux
     * */
    private boolean isWKTOldFormat(String wkt) {

        // Matches unsigned or signed decimals; exponent notation is not recognised.
        Pattern pattern = Pattern.compile("-?(\\d+(?:\\.\\d*)?)");
        // Récupère les blocs de coordonnées du WKT (entre parenthèse et séparé par des virgules;
        // les coordonnées sur plusieurs blocs sont dans la même chaine de caractère)
        String[] regExTest = wkt.split(",");
        ArrayList<String> splitToAdd = new ArrayList<>();
        // regExTest[0] contiendra le préfixe du WKT (ex: MultiPolygon)
        String correctedWKTPart = "";
        boolean result = true;
        boolean first = true;
        // Parcours les différents blocs
        for(int countPart=0; countPart < regExTest.length; countPart++) {
            // Extrait les nombres
            Matcher matcher = pattern.matcher(regExTest[countPart]);
            int countNumber=0;
            int lastEnd=0;
            while(matcher.find()) {
             // Le début et la fin du nombre sont mémorisés
                int start = matcher.start();
                int end = matcher.end();
                // Everything before the first number, such as the geometry type and opening
                // parentheses, is kept as prefix.
                if(first) {
                    correctedWKTPart = regExTest[countPart].substring(0, start);
                    first = false;
                } else if(countNumber == 0) splitToAdd.add(regExTest[countPart].substring(0, start));
                // Extrait le nombre
                String number = regExTest[countPart].substring(start, end);
                // Les 2 premiers nombres doivent être suivis d'un caractère blanc
                if(countNumber<2) splitToAdd.add(number + " ");
                // Le 4e nombre est la mesure, il ne doit pas être gardé dans le WKT corrigé
                else if(countNumber == 3) ;
                else splitToAdd.add(number);
                lastEnd = end;
                countNumber++;
            }
            // Avant un nouveau bloc une virgule doit être remise
            if(countPart != regExTest.length-1) splitToAdd.add(regExTest[countPart].substring(lastEnd) + ",");
            else splitToAdd.add(regExTest[countPart].substring(lastEnd));
            // Si moins que 4 nombres trouvés par bloc on considère le WKT comme de format Old :
            // retourne Vrai, idem si aucun bloc de coordonnées (ex: POINT EMPTY)
            if(countNumber < 4) return true;
            result=false;
        }

        // Construit le wkt corrigé
        mCorrectedWKT = correctedWKTPart;
        // Result keeps x, y and the third value and drops the fourth; the parentheses of every
        // block are carried over.
        for(String part : splitToAdd) mCorrectedWKT+=part;

        return result;
    }


    // testing if a string can be converted to an integer
    private static boolean isInteger(String input, int radix) {
        Scanner s = new Scanner(input.trim());
        if (!s.hasNextInt(radix)) return false;
        // we know it starts with a valid int, now make sure
        // there's nothing left!
        s.nextInt(radix);
        return !s.hasNext();
    }

    private String convertWKTToOldformat(String wkt) {
        return wkt;
    }


}
