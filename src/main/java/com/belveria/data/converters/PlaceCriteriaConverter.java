/*
 * Turns the rows of per-place criteria values into display-ready Criteria objects, grouping rows
 * by the alias of their criteria definition so that each alias yields at most one result. Only the
 * collection entry point works: convert(Collection) casts the input to ArrayList, hands it to
 * toCriteria and wraps any failure in EntityConverterException, while the single-entity convert
 * always throws. toCriteria walks the rows in order, keeps the first row of each alias, and picks
 * a Criteria subtype from the definition's type string. The two multiple_* types rescan the whole
 * list through the helper methods to gather every row sharing that alias, and names and string
 * values are localized through GLSTLocaleHelper.translate.
 */
package com.belveria.data.converters;

import com.fenvelin.libs.data.converters.BasicEntityConverter;
import com.fenvelin.libs.data.converters.EntityConverterException;
import com.fenvelin.belveria.entities.PoisCriteria;
import com.fenvelin.belveria.helper.GLSTLocaleHelper;
import com.belveria.data.Criteria;
import com.belveria.data.CriteriaBoolean;
import com.belveria.data.CriteriaMultipleText;
import com.belveria.data.CriteriaText;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * Converts a list of place criteria entities (descriptive properties with values, ex: color=red ; mileage=20.5 ; comfortable=1)
 * to a list of Criteria instances, one per criteria alias.
 * The result can be used directly in app
 * @see Criteria
 *
 */
public class PlaceCriteriaConverter extends BasicEntityConverter<PoisCriteria, Criteria> {

    private boolean mOffline;

    public PlaceCriteriaConverter() {

    }

    /**
     * Returns this so the call can be chained onto construction.
     */
    public PlaceCriteriaConverter setOffline(boolean offline) {
        mOffline = offline;
        return this;
    }

    /**
     * Output order follows the first appearance of each alias in the input, and an empty list
     * gives an empty result. A null criteria, type or alias on any row throws
     * NullPointerException, which convert wraps.
     */
    private static ArrayList<Criteria> toCriteria(ArrayList<PoisCriteria> list) {
        ArrayList<Criteria> criterias = new ArrayList<>();
        // Records each alias already handled so later rows with the same alias are skipped; the
        // multiple_* branches depend on this so that their aggregated value is built only once.
        ArrayList<String> aliases = new ArrayList<>();
        for (int i=0;i<list.size();i++) {
            com.fenvelin.belveria.entities.Criteria criteria = list.get(i).getCriteria();
            //Criteria with same alias must be duplicates, ignore them
            if (!aliases.contains(criteria.getAlias())) {
                // A weight of 10000 or more marks the criterion important, and a null weight
                // counts as not important: 9999 gives false, 10000 gives true.
                boolean isImportant = criteria.getWeight()!=null && criteria.getWeight()>=10000;
                if (criteria.getType().equals("text")) {
                    CriteriaText criteriaText = new CriteriaText(criteria.getId(), GLSTLocaleHelper.translate(criteria.getNameFr(), criteria.getNameEn(), criteria.getNameNl(), criteria.getNameDe(), null, null), GLSTLocaleHelper.translate(list.get(i).getValueString(), list.get(i).getValueStringEn(), list.get(i).getValueStringNl(), list.get(i).getValueStringDe(), list.get(i).getValueStringEs(), list.get(i).getValueStringIt()), isImportant);
                    // Public unless public1 is exactly 0, so a null public1 counts as public.
                    criteriaText.setIsPublic(criteria.getPublic1()!=null && criteria.getPublic1()==0 ? false : true);
                    criterias.add(criteriaText);
                }
                else if (criteria.getType().equals("date")) {
                    // Uses the default locale's short date style; a null valueDate makes format
                    // throw, and convert wraps that exception.
                    DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT);
                    CriteriaText criteriaText = new CriteriaText(criteria.getId(), GLSTLocaleHelper.translate(criteria.getNameFr(), criteria.getNameEn(), criteria.getNameNl(), criteria.getNameDe(), criteria.getNameEs(), criteria.getNameIt()), format.format(list.get(i).getValueDate()), isImportant);
                    criteriaText.setIsPublic(criteria.getPublic1()!=null && criteria.getPublic1()==0 ? false : true);
                    criterias.add(criteriaText);
                }
                else if (criteria.getType().equals("boolean")) {
                    // Any non-null numeric value other than 0 reads as true: 2 gives true, while 0
                    // or null gives false.
                    CriteriaBoolean criteriaBoolean = new CriteriaBoolean(criteria.getId(), GLSTLocaleHelper.translate(criteria.getNameFr(), criteria.getNameEn(), criteria.getNameNl(), criteria.getNameDe(), null, null), list.get(i).getValueNumeric()==null || list.get(i).getValueNumeric()==0 ? false : true, isImportant);
                    criteriaBoolean.setIsPublic(criteria.getPublic1()!=null && criteria.getPublic1()==0 ? false : true);
                    criterias.add(criteriaBoolean);
                }
                else if (criteria.getType().equals("int")) {
                    // Uses the default locale's symbols and keeps at most two fraction digits, so
                    // 20.5 shows as "20.5", 20 as "20" and 3.14159 as "3.14"; a null numeric value
                    // becomes an empty string below.
                    DecimalFormat decimalFormat = new DecimalFormat();
                    decimalFormat.setMinimumFractionDigits(0);
                    decimalFormat.setMaximumFractionDigits(2);

                    CriteriaText criteriaText = new CriteriaText(criteria.getId(), GLSTLocaleHelper.translate(criteria.getNameFr(), criteria.getNameEn(), criteria.getNameNl(), criteria.getNameDe(), criteria.getNameEs(), criteria.getNameIt()), list.get(i).getValueNumeric()==null ? "" : decimalFormat.format(list.get(i).getValueNumeric()), isImportant);
                    criteriaText.setIsPublic(criteria.getPublic1()!=null && criteria.getPublic1()==0 ? false : true);
                    criterias.add(criteriaText);
                }
                else if (criteria.getType().equals("list")) {
                    // list criteria are not converted
                }
                else if (criteria.getType().equals("multiple_date")) {
                    // Collects the dates of every row with this alias, the current row included,
                    // in input order, then formats each one with the same short style.
                    ArrayList<Date> selectedDates = multipleDateValuesFromCriteriaAlias(list, criteria.getAlias());
                    ArrayList<String> labels = new ArrayList<>();
                    DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT);

                    for (Date date : selectedDates) {
                        labels.add(format.format(date));
                    }
                    CriteriaMultipleText criteriaText = new CriteriaMultipleText(criteria.getId(), GLSTLocaleHelper.translate(criteria.getNameFr(), criteria.getNameEn(), criteria.getNameNl(), criteria.getNameDe(), criteria.getNameEs(), criteria.getNameIt()), labels, isImportant);
                    criteriaText.setIsPublic(criteria.getPublic1()!=null && criteria.getPublic1()==0 ? false : true);
                    criterias.add(criteriaText);
                }
                else if (criteria.getType().equals("multiple_text")) {
                    ArrayList<String> values = multipleTextValuesFromCriteriaAlias(list, criteria.getAlias());
                    CriteriaMultipleText criteriaText = new CriteriaMultipleText(criteria.getId(), GLSTLocaleHelper.translate(criteria.getNameFr(), criteria.getNameEn(), criteria.getNameNl(), criteria.getNameDe(), null, null), values, isImportant);
                    // Unlike the other branches, this one is public only when public1 is exactly
                    // 1; a null or any other value gives false.
                    criteriaText.setIsPublic(criteria.getPublic1()!=null && criteria.getPublic1()==1 ? true : false);
                    criterias.add(criteriaText);
                }
                // Runs after every type branch, including list and unrecognised types, so rows
                // that repeat any of those aliases are skipped too.
                aliases.add(criteria.getAlias());
            }
        }
        return criterias;
    }

    /**
     * Returns the translated string value of every row whose criteria alias equals alias, in input
     * order and keeping duplicates; the alias is read from each row, so a row with a null criteria
     * or alias throws.
     */
    private static ArrayList<String> multipleTextValuesFromCriteriaAlias(ArrayList<PoisCriteria> list, String alias) {
        ArrayList<String> values = new ArrayList<>();
        for (int i=0;i<list.size();i++) {
            if (list.get(i).getCriteria().getAlias().equals(alias)) {
                values.add(GLSTLocaleHelper.translate(list.get(i).getValueString(), list.get(i).getValueStringEn(), list.get(i).getValueStringNl(), list.get(i).getValueStringDe(), list.get(i).getValueStringEs(), list.get(i).getValueStringIt()));
            }
        }
        return values;
    }

    /**
     * Same scan as the text helper but for raw date values; null dates are kept and then fail when
     * toCriteria formats them.
     */
    private static ArrayList<Date> multipleDateValuesFromCriteriaAlias(ArrayList<PoisCriteria> list, String alias) {
        ArrayList<Date> dates = new ArrayList<>();
        for (int i=0;i<list.size();i++) {
            if (list.get(i).getCriteria().getAlias().equals(alias)) {
                dates.add(list.get(i).getValueDate());
            }
        }
        return dates;
    }

    @Override
    public Criteria convert(PoisCriteria entity) throws EntityConverterException {
        // Always throws: multi-valued criteria need every row of an alias at once, so only the
        // collection overload can build them.
        throw new EntityConverterException("Do not convert a criteria this way, please use convert(Collection)");
    }

    @Override
    public Collection<Criteria> convert(Collection<PoisCriteria> entity) throws EntityConverterException {
        try {
            // The cast requires an ArrayList; any other Collection implementation raises
            // ClassCastException, which is wrapped below together with every other failure.
            return toCriteria((ArrayList<PoisCriteria>)entity);
        } catch (Exception e) {
            throw new EntityConverterException(e);
        }
    }


}
