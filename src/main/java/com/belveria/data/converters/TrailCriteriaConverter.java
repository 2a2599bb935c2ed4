/*
 * Turns a trail's server criteria rows into display Criteria objects, plus a few synthetic
 * criteria taken from the trail itself. Callers set the offline flag, then feed the trail's own
 * fields, then call convert on the collection. The flag is only read while feeding, and the fed
 * criteria wait in an instance list that convert appends after the server-derived ones. The static
 * toCriteria walks the rows once and emits output for each distinct alias, picking a Criteria
 * subclass by alias and type. The two helpers that collect values by alias gather every row
 * sharing that alias for the multi-valued types.
 */
package com.belveria.data.converters;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.data.converters.BasicEntityConverter;
import com.fenvelin.libs.data.converters.EntityConverterException;
import com.fenvelin.libs.util.android.AndroidUtils;
import com.fenvelin.libs.util.android.ResourceUtils;
import com.fenvelin.belveria.entities.Trails;
import com.fenvelin.belveria.entities.TrailsCriteria;
import com.fenvelin.belveria.helper.GLSTLocaleHelper;
import com.belveria.data.Criteria;
import com.belveria.data.CriteriaBoolean;
import com.belveria.data.CriteriaImage;
import com.belveria.data.CriteriaMultipleText;
import com.belveria.data.CriteriaText;
import com.belveria.data.CriteriaTextImage;
import com.belveria.utils.OfflineModeUtils;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class TrailCriteriaConverter extends BasicEntityConverter<TrailsCriteria, Criteria> {

	/**
	 * Only read by feedOtherFieldsAsCriterias, to rewrite the balise image URL, so it must be set
	 * before that call to take effect.
	 */
	private boolean mOffline;
	/**
	 * Filled by feedOtherFieldsAsCriterias and appended to every convert(Collection) result. Each
	 * feed call adds more entries and nothing clears the list, so reusing one instance accumulates
	 * them.
	 */
	private List<Criteria> mAdditionalCriterias = new ArrayList<>();

    public TrailCriteriaConverter setOffline(boolean offline) {
        this.mOffline = offline;
        return this;
    }

    //Add some additional criterias not present in server's list (e.g. is it a loop, the balise)
    public TrailCriteriaConverter feedOtherFieldsAsCriterias(Trails src) {
        // A null loop flag adds nothing; value 1 maps to the localized yes string and any other
        // value to the no string.
        if (src.getIsLoop() != null) {
			String imgUrl;
			String valStr;

			if (src.getIsLoop() == 1) {
				imgUrl = ResourceUtils.resourceToUriString(App.getApplication(), com.fenvelin.apps.belveria.R.drawable.ic_trail_loop);
				valStr = App.getGlobalResources().getString(com.fenvelin.libs.R.string.yes);
			} else {
				imgUrl = ResourceUtils.resourceToUriString(App.getApplication(), com.fenvelin.apps.belveria.R.drawable.ic_trail_loop);
				valStr = App.getGlobalResources().getString(com.fenvelin.libs.R.string.no);
			}

			// The synthetic criteria use the fixed ids -50, -51 and -52. The loop and balise
			// criteria are built highlighted; the id criterion is not.
			CriteriaTextImage criteria = new CriteriaTextImage(-50,
					App.getGlobalResources().getString(com.fenvelin.apps.belveria.R.string.word_route_type_loop),
					valStr, imgUrl, true);
			criteria.setIsPublic(true);
			mAdditionalCriterias.add(criteria);
		}

		if (src.getBalise() != null) {
			String imageUrl = src.getBalise();
			// In offline mode the remote balise URL is replaced by whatever OfflineModeUtils maps
			// it to.
			if (mOffline) {
				imageUrl = OfflineModeUtils.getOfflineUrl(imageUrl);
			}
			CriteriaImage criteria = new CriteriaImage(-51, App.getGlobalResources().getString(com.fenvelin.apps.belveria.R.string.word_balise), imageUrl, true);
			criteria.setIsPublic(true);
			mAdditionalCriterias.add(criteria);
		}

		//Non-public criteria holding the route ID
		CriteriaText criteria = new CriteriaText(-52, "ID", src.getId() + "", false);
		criteria.setIsPublic(false);
		// Added on every call regardless of the trail's fields, so each feed contributes at least
		// this entry.
		mAdditionalCriterias.add(criteria);


		return this;
	}

    /**
     * Gives one pass over the rows, keyed by alias. The route-type and closing-period aliases are
     * matched before the generic type branches, so those special cases win over the plain text and
     * multiple_date handling.
     */
    private static ArrayList<Criteria> toCriteria(ArrayList<TrailsCriteria> trailCriterias) {

		ArrayList<Criteria> criterias = new ArrayList<>();
        //Get progressively all the different criterias
        ArrayList<String> criteriaUsed = new ArrayList<>();
        for (int i = 0; i < trailCriterias.size(); ++i) {
            com.fenvelin.belveria.entities.Criteria c = trailCriterias.get(i).getCriteria();
            // Only the first row of an alias produces output. Multi-valued types pick up the later
            // rows through the helper methods, and single-valued types ignore them.
            if (criteriaUsed.contains(c.getAlias())) continue; //Already used, skip to the next criteria

            // A weight of 10000 or more marks the criterion highlighted: 10000 gives true, while
            // 9999 or null gives false.
            boolean highlighted = c.getWeight() != null && c.getWeight() >= 10000;

            if (c.getAlias().equals("type_itineraire") && c.getType().equals("text")) {

                String imgUrl;
                String valStr;

                // Value "loop" picks the loop icon, "one_way" the one-way icon, and any other
                // value falls through to the two-ways icon and label.
                if (trailCriterias.get(i).getValueString().equals("loop")) {
                    imgUrl = ResourceUtils.resourceToUriString(App.getApplication(), com.fenvelin.apps.belveria.R.drawable.ic_trail_loop);
                    valStr = "Boucle";
                } else if (trailCriterias.get(i).getValueString().equals("one_way")) {
                    imgUrl = ResourceUtils.resourceToUriString(App.getApplication(), com.fenvelin.apps.belveria.R.drawable.ic_trail_oneway);
                    valStr = "Aller";
                } else  {
                    imgUrl = ResourceUtils.resourceToUriString(App.getApplication(), com.fenvelin.apps.belveria.R.drawable.ic_trail_twooways);
                    valStr = "Aller-Retour";
                }

                CriteriaTextImage criteria = new CriteriaTextImage(
                        c.getId(),
                        GLSTLocaleHelper.translate(c.getNameFr(), c.getNameEn(), c.getNameNl(), c.getNameDe(), c.getNameEs(), c.getNameIt()),
                        valStr, imgUrl, highlighted);
                // A null or non-zero public flag means public; only an explicit 0 hides the
                // criterion. The same rule is repeated in every branch below.
                criteria.setIsPublic(c.getPublic1() == null || c.getPublic1() != 0);
                criterias.add(criteria);
            } else if (c.getAlias().equals("periodes_fermeture") && c.getType().equals("multiple_date")) {
				// Closing periods produce two criteria sharing the criterion id: the formatted
				// list of remaining dates, then a hunting-day status computed from all the dates.
				ArrayList<Date> dates = multipleDateValuesFromCriteriaAlias(trailCriterias, c.getAlias());
                ArrayList<String> stringDates = new ArrayList<>();
                DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);

                for (Date date : dates) {
                	// Keeps dates no older than 24 hours before now, so a closure stamped earlier
                	// today still shows. A date 30 hours in the past is dropped.
                	if (date.getTime() >= (new Date().getTime() - 24 * 3600 * 1000)) { //We only keep future dates
						stringDates.add(df.format(date));
					}

				}
				// The list is never left empty, so the display always has at least one line.
				if (stringDates.isEmpty()) stringDates.add("Aucune date");
                CriteriaMultipleText criterion = new CriteriaMultipleText(c.getId(),
						GLSTLocaleHelper.translate(c.getNameFr(), c.getNameEn(), c.getNameNl(), c.getNameDe(), c.getNameEs(), c.getNameIt()),
						stringDates, false);
                criterion.setIsPublic(c.getPublic1() == null || c.getPublic1() != 0);
                criterias.add(criterion);

				//Get a warning about hunting days
				String huntWarning = hunteringWarningForDates(dates);
                // The warning is computed from the unfiltered date list, not from the future dates
                // kept above.
                CriteriaTextImage criteria = new CriteriaTextImage(c.getId(), "Jour de chasse", huntWarning, "", true);
                criteria.setIsPublic(c.getPublic1() == null || c.getPublic1() != 0);
                criterias.add(criteria);
            }
            else if (c.getType().equals("text") || c.getType().equals("text_ml") || c.getType().equals("long_text")) {
                CriteriaText criteria = new CriteriaText(
                        c.getId(),
                        GLSTLocaleHelper.translate(c.getNameFr(), c.getNameEn(), c.getNameNl(), c.getNameDe(), c.getNameEs(), c.getNameIt()),
                        GLSTLocaleHelper.translate(trailCriterias.get(i).getValueString(), trailCriterias.get(i).getValueStringEn(), trailCriterias.get(i).getValueStringNl(), trailCriterias.get(i).getValueStringDe(), trailCriterias.get(i).getValueStringEs(), trailCriterias.get(i).getValueStringIt()),
                        highlighted);
                criteria.setIsPublic(c.getPublic1() == null || c.getPublic1() != 0);
                criterias.add(criteria);
            }
            else if (c.getType().equals("text_locale_key")) {
            	//Search for the key name into the R.strings list
				int resId = AndroidUtils.getResourceIdFromResourceName(trailCriterias.get(i).getValueString(), com.fenvelin.apps.belveria.R.string.class);
				String str = "?";
				// A key that isn't found among the string resources shows as "?" instead of
				// failing.
				if (resId > -1) str = App.getGlobalResources().getString(resId);

				CriteriaText criteria = new CriteriaText(
						c.getId(),
						GLSTLocaleHelper.translate(c.getNameFr(), c.getNameEn(), c.getNameNl(), c.getNameDe(), c.getNameEs(), c.getNameIt()),
						str, highlighted);
				criteria.setIsPublic(c.getPublic1() == null || c.getPublic1() != 0);
				criterias.add(criteria);
			}
            else if (c.getType().equals("date")) {
            	//Use to be something like 01/01/2016
            	DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
                // The date is formatted in the device's default locale with the short style.
                CriteriaText criteria = new CriteriaText(
                        c.getId(),
                        GLSTLocaleHelper.translate(c.getNameFr(), c.getNameEn(), c.getNameNl(), c.getNameDe(), c.getNameEs(), c.getNameIt()),
                        df.format(trailCriterias.get(i).getValueDate()),
                        highlighted);
                criteria.setIsPublic(c.getPublic1() == null || c.getPublic1() != 0);
                criterias.add(criteria);
            }
			else if (c.getType().equals("boolean")) {
                // A null or exactly zero numeric value reads as false; any other number reads as
                // true.
                CriteriaBoolean criteria = new CriteriaBoolean(
                        c.getId(),
                        GLSTLocaleHelper.translate(c.getNameFr(), c.getNameEn(), c.getNameNl(), c.getNameDe(), c.getNameEs(), c.getNameIt()),
                        trailCriterias.get(i).getValueNumeric() != null && trailCriterias.get(i).getValueNumeric().doubleValue() != 0.0,
                        highlighted);
                criteria.setIsPublic(c.getPublic1() == null || c.getPublic1() != 0);
                criterias.add(criteria);
            }
			else if (c.getType().equals("int")) {
				// The format forces no decimals and allows at most two, so 3.456 shows as 3.46 and
				// 12.0 as 12. Separators come from the default locale, and a null value gives an
				// empty string.
				DecimalFormat formater = new DecimalFormat();
				formater.setMinimumFractionDigits(0);
				formater.setMaximumFractionDigits(2);
				CriteriaText criteria = new CriteriaText(
						c.getId(),
						GLSTLocaleHelper.translate(c.getNameFr(), c.getNameEn(), c.getNameNl(), c.getNameDe(), c.getNameEs(), c.getNameIt()),
						trailCriterias.get(i).getValueNumeric() == null ? "" : formater.format(trailCriterias.get(i).getValueNumeric()),
						highlighted);
				criteria.setIsPublic(c.getPublic1() == null || c.getPublic1() != 0);
				criterias.add(criteria);
			}
			else if (c.getType().equals("list")) {
				String val = trailCriterias.get(i).getValueString();
				// Only the four percentage band codes are rewritten; any other list value is shown
				// as stored.
				if (val.equals("0to25")) val = "0 - 25%";
				else if (val.equals("25to50")) val = "25 - 50%";
				else if (val.equals("50to75")) val = "50 - 75%";
				else if (val.equals("75to100")) val = "75 - 100%";
				CriteriaText criteria = new CriteriaText(
						c.getId(),
						GLSTLocaleHelper.translate(c.getNameFr(), c.getNameEn(), c.getNameNl(), c.getNameDe(), c.getNameEs(), c.getNameIt()),
						val,
						highlighted);
				criteria.setIsPublic(c.getPublic1() == null || c.getPublic1() != 0);
				criterias.add(criteria);
			}
			else if (c.getType().equals("multiple_date")) {
				// Unlike closing periods, this generic case keeps every date, past ones included,
				// and adds no hunting criterion.
				ArrayList<Date> dates = multipleDateValuesFromCriteriaAlias(trailCriterias, c.getAlias());
				ArrayList<String> stringDates = new ArrayList<>();
				DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);

				for (Date date : dates) {
					stringDates.add(df.format(date));
				}
				CriteriaMultipleText criterion = new CriteriaMultipleText(c.getId(),
						GLSTLocaleHelper.translate(c.getNameFr(), c.getNameEn(), c.getNameNl(), c.getNameDe(), c.getNameEs(), c.getNameIt()),
						stringDates, highlighted);
				criterion.setIsPublic(c.getPublic1() == null || c.getPublic1() != 0);
				criterias.add(criterion);
			}
            else if (c.getType().equals("multiple_text")) {
                ArrayList<String> texts = multipleTextValuesFromCriteriaAlias(trailCriterias, c.getAlias());
                CriteriaMultipleText criterion = new CriteriaMultipleText(c.getId(),
                        GLSTLocaleHelper.translate(c.getNameFr(), c.getNameEn(), c.getNameNl(), c.getNameDe(), c.getNameEs(), c.getNameIt()),
                        texts, highlighted);
                criterion.setIsPublic(c.getPublic1() == null || c.getPublic1() != 0);
                criterias.add(criterion);
            }

            // The alias is recorded even when no branch matched, so any later rows of an unhandled
            // type are skipped as well.
            criteriaUsed.add(c.getAlias());
        }

        return criterias;
    }

    /**
     * Scans all dates and keeps the highest level reached: 2 for a date within the current day
     * window, 1 for a date 1 to 6 days ahead, and 0 otherwise.
     */
    private static String hunteringWarningForDates(ArrayList<Date> dates) {
		//Compute if these are now days, soon, or far (in 1 week).
		//If there are now days, return "Accès interdit'
		//If there are soon days, return  "Bientôt"
		//If only far days, return "Non"

		Date now = new Date();
		int level = 0;

		Date nowDay = null;

		for (Date date : dates) {
			// Division truncates toward zero, so anything from just under a day past to just under
			// a day ahead gives 0 and counts as now. A date 36 hours ahead gives 1, which counts
			// as soon.
			int diffDays = (int)((date.getTime() - now.getTime()) / (24*3600*1000));

			if (diffDays < 1 && diffDays >= 0) {
				// The level only rises, so a single current date outweighs any number of soon
				// dates. Dates a week or more ahead, or more than a day past, leave it unchanged.
				level = StrictMath.max(level, 2);
				if (nowDay == null) {
					nowDay = date;
				}
			} else if (diffDays >= 1 && diffDays < 7) {
				level = StrictMath.max(level, 1);
			}
		}

		if (level == 1) return "Bientôt";
		if (level == 2) return "Accès interdit";

		return "Non";
	}

    /**
     * Rows are returned in their input order, one translated string per row whose criterion alias
     * matches.
     */
    private static ArrayList<String> multipleTextValuesFromCriteriaAlias(ArrayList<TrailsCriteria> trailCriteria, String criteriaAlias) {
		ArrayList<String> rslt = new ArrayList<>();
		for (int i = 0; i < trailCriteria.size(); ++i) {
			if (trailCriteria.get(i).getCriteria().getAlias().equals(criteriaAlias)) {
				rslt.add(GLSTLocaleHelper.translate(trailCriteria.get(i).getValueString(), trailCriteria.get(i).getValueStringEn(), trailCriteria.get(i).getValueStringNl(), trailCriteria.get(i).getValueStringDe(), trailCriteria.get(i).getValueStringEs(), trailCriteria.get(i).getValueStringIt()));
			}
		}
		return rslt;
	}

	/**
	 * Rows are returned in their input order. Each value date is added as is, so a null date
	 * enters the list unchanged.
	 */
	private static ArrayList<Date> multipleDateValuesFromCriteriaAlias(ArrayList<TrailsCriteria> trailCriteria, String criteriaAlias) {
		ArrayList<Date> rslt = new ArrayList<>();
		for (int i = 0; i < trailCriteria.size(); ++i) {
			if (trailCriteria.get(i).getCriteria().getAlias().equals(criteriaAlias)) {
				rslt.add(trailCriteria.get(i).getValueDate());
			}
		}
		return rslt;
	}

    @Override
    public Criteria convert(TrailsCriteria src) throws EntityConverterException {
        // Single-row conversion always fails, because a multi-valued criterion needs every row of
        // its alias.
        throw new EntityConverterException("Do not convert a criteria this way, please use convert(Collection)");
    }

    @Override
    public Collection<Criteria> convert(Collection<TrailsCriteria> src) throws EntityConverterException {
        try {
			// The raw cast requires an ArrayList. A different collection fails here, and that
			// failure, like any other during conversion, is rethrown as EntityConverterException.
			ArrayList<Criteria> criteria = TrailCriteriaConverter.toCriteria((ArrayList)src);
			criteria.addAll(mAdditionalCriterias);
            return criteria;
        } catch (Exception e) {
            throw new EntityConverterException(e);
        }
    }
}
