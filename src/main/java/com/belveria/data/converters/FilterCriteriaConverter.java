/*
 * Rebuilds the filter elements of a search form from the flat list of FilterCriteria that describe
 * a saved search. Only the collection form of convert works: it casts its input to an ArrayList
 * and hands it to toFilterCriteria, which walks the list once. Some criteria are merged with
 * others into one element, so a processed list records what has been consumed and those entries
 * are skipped when reached. Every element is enabled and, except for length, tagged with an
 * integer derived from the class given to the constructor.
 */
package com.belveria.data.converters;

import com.fenvelin.libs.data.converters.BasicEntityConverter;
import com.fenvelin.libs.data.converters.EntityConverterException;
import com.fenvelin.libs.data.filters.FilterCriteriaElement;
import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.Location;
import com.fenvelin.libs.sityapi.filtering.FilterCriteria;
import com.fenvelin.libs.util.android.GeoUtils;
import com.fenvelin.belveria.entities.Pois;
import com.fenvelin.belveria.entities.Trails;
import com.belveria.data.filters.CriteriaState;
import com.belveria.data.filters.FilterCriteriaElementCategory;
import com.belveria.data.filters.FilterCriteriaElementCriterias;
import com.belveria.data.filters.FilterCriteriaElementLength;
import com.belveria.data.filters.FilterCriteriaElementProximity;

import java.util.ArrayList;
import java.util.Collection;

/**
 * This utility class helps restore filter criterias of a search
 * as filter criteria elements.
 */
public class FilterCriteriaConverter extends BasicEntityConverter<FilterCriteria, FilterCriteriaElement> {
	
	/**
	 * Compared by identity in getIntFromClassToFilter, so only the exact Trails or Pois class is
	 * recognised.
	 */
	private Class mClassToFilter;
	
	public FilterCriteriaConverter(Class classToFilter) {
		mClassToFilter = classToFilter;
	}
	
	private ArrayList<FilterCriteriaElement> toFilterCriteria(ArrayList<FilterCriteria> criterias){
		ArrayList<FilterCriteriaElement> major = new ArrayList<FilterCriteriaElement>();
		// Criteria already folded into an element; indexOf relies on equals, so an equal duplicate
		// is skipped as well.
		ArrayList<FilterCriteria> traites = new ArrayList<FilterCriteria>();
		
		for(int i = 0; i < criterias.size(); i++){
			FilterCriteria traite = criterias.get(i);
			
			if(traites.indexOf(traite) != -1)
				continue;
			
			if(traite.getFieldName().equals("depart") && traite.getFieldType().equals("geompoint") && traite.getComparator().equals("within")){
				//proximite
				BBOX bbox = (BBOX) traite.getValue();
				Location pos = bbox.getCenter();
				Location lowerLeft = bbox.getLowerLeftCorner();
				// The distance from the box centre to the point at the same latitude and the
				// lower-left longitude, which is half the box width along its middle. It is
				// divided by 1000 before it goes into the proximity element.
				float radius = GeoUtils.distanceBetween(pos.getLatitude(), pos.getLongitude(), pos.getLatitude(), lowerLeft.getLongitude());
				FilterCriteriaElementProximity proxiCriteria = new FilterCriteriaElementProximity(radius/1000, getIntFromClassToFilter());
				proxiCriteria.setEnabled(true);
				major.add(proxiCriteria);
				traites.add(traite);
				
			}else{
				
				// A length criterion with meq is taken as the lower bound, and the first other
				// base length criterion anywhere in the list becomes the upper bound. For example,
				// meq 5 followed by another length of 20 gives the element (5, 20), and with no
				// second criterion it gives (5, +infinity).
				if(traite.getFieldName().equals("length") && traite.getFilterType().equals("base") && traite.getComparator().equals("meq")){
					//longueur
					FilterCriteria inf = traite;
					FilterCriteria sup = null;
					
					for(int j = 0; j < criterias.size(); j++){
						FilterCriteria candidate = criterias.get(j);
						
						if(candidate.getFieldName().equals("length") && candidate.getFilterType().equals("base") && candidate != inf) {
							sup = candidate;
							break;
						}
					}
					
					// The values must be Integer objects, or the cast fails and convert wraps the
					// error.
					float minLengthVal = (float) (Integer) inf.getValue();
					float maxLengthVal = sup == null ? Float.POSITIVE_INFINITY : (float) (Integer) sup.getValue();
					FilterCriteriaElementLength longCriteria = new FilterCriteriaElementLength(minLengthVal, maxLengthVal);	
					longCriteria.setEnabled(true);
					major.add((FilterCriteriaElement) longCriteria);
					
					if(sup != null)
						traites.add(sup);
					traites.add(inf);
					
					continue;
				}
				
				// Activity and category criteria are not added to the processed list, so each one
				// yields its own category element.
				if(traite.getFieldName().equals("activity") && traite.getFilterType().equals("rel")){
					//categories
					FilterCriteriaElementCategory categCriteria = new FilterCriteriaElementCategory((Integer) traite.getValue(), getIntFromClassToFilter());
					categCriteria.setEnabled(true);
					major.add((FilterCriteriaElement) categCriteria);
					
				}else{
					
					if(traite.getFieldName().equals("category") && traite.getFilterType().equals("rel")){
						//categories
						FilterCriteriaElementCategory categCriteria = new FilterCriteriaElementCategory((Integer) traite.getValue(), getIntFromClassToFilter());
						categCriteria.setEnabled(true);
						major.add((FilterCriteriaElement) categCriteria);
						
					}else{
						// Flags and crit values are grouped into one element, and only when an
						// isLoop base criterion exists, so crit or balise criteria on their own
						// produce nothing. The inner scan covers the whole list from the start, so
						// a crit that comes before the isLoop entry is still collected.
						if(traite.getFilterType().equals("base") && traite.getFieldName().equals("isLoop")){
							//special criterias
							ArrayList<Long> critList = new ArrayList<Long>();
							CriteriaState loopCriteriaState = new CriteriaState(false, false);
							CriteriaState baliseCriteriaState = new CriteriaState(false, false);
							
							for(int j = 0; j < criterias.size(); j++){
								FilterCriteria trueTraite = criterias.get(j);
								
								if(trueTraite.getFilterType().equals("crit")){
									critList.add((Long) trueTraite.getValue());
									
								}else if(trueTraite.getFilterType().equals("base") && trueTraite.getFieldName().equals("isLoop")){
									// A value of 1 means checked and anything else means
									// unchecked, while being present at all is what enables the
									// flag.
									boolean state = ((Integer) trueTraite.getValue()) == 1 ? true : false;
									loopCriteriaState.enabled = true;
									loopCriteriaState.checked = state;
									
								}else if(trueTraite.getFilterType().equals("base") && trueTraite.getFieldName().equals("balise")){
									boolean state = (Integer) trueTraite.getValue() == 1 ? true : false;
									baliseCriteriaState.enabled = true;
									baliseCriteriaState.checked = state;
								}else{
									continue;
								}
								
								// Only the crit, isLoop and balise criteria scanned here are marked
								// processed, so other kinds still yield their own elements.
								traites.add(trueTraite);
							}
							
							FilterCriteriaElementCriterias crit = new FilterCriteriaElementCriterias(loopCriteriaState, baliseCriteriaState, critList, getIntFromClassToFilter());
							crit.setEnabled(true);
							major.add(crit);
						}
					}
				}
			}
		}
		
		return major;
	}

	@Override
	public FilterCriteriaElement convert(FilterCriteria source) throws EntityConverterException {
		// Single criteria cannot be converted, because some elements need several criteria
		// together.
		throw new EntityConverterException("Do not convert a filter criteria this way, please use convert(Collection)");
	}
	
	@Override
	public Collection<FilterCriteriaElement> convert(Collection<FilterCriteria> source) throws EntityConverterException {
		try {
			// A collection that is not an ArrayList fails this cast, and the catch turns that
			// failure, like any other, into an EntityConverterException.
			ArrayList <FilterCriteria> arrayCriterias = (ArrayList<FilterCriteria>) source;
			return toFilterCriteria(arrayCriterias);
		}catch(Exception e) {
			throw new EntityConverterException(e);
		}
	}
	
	/**
	 * Trails gives 0, Pois gives 1, and any other class, including null, gives 2.
	 */
	private int getIntFromClassToFilter() {
		if (mClassToFilter == Trails.class) return 0;
		else if (mClassToFilter == Pois.class) return 1;
		
		return 2;
	}

}
