/*
 * Wraps one value and passes it to a UnitConversion strategy chosen by the caller; the nested
 * classes are those strategies. The length and energy conversions cast their input to Double,
 * scale it by a fixed or constructor-supplied factor and return a new Double. A non-Double
 * argument throws ClassCastException, and null throws NullPointerException. ListConversion applies
 * any of them to a List, one element at a time.
 */
package com.fenvelin.libs.util;

import java.util.ArrayList;
import java.util.List;

public class UnitConverter {
	Object mObject;
	public UnitConverter(Object o) {
		constructor(o);
	}

	private void constructor(Object o) {
		mObject = o;
	}
	
	public Object convert (UnitConversion c) {
		return c.convert(mObject);
	}
	
	
	public static class Conversions {
		public static class ListConversion implements UnitConversion {
		
			private final UnitConversion mUnitConversion;
			
			public ListConversion(UnitConversion c) {
				mUnitConversion = c;
			}
			
			@Override
			public Object convert(Object o) {
				// A non-List argument fails here with ClassCastException, and an empty list yields
				// a new empty list.
				List<Object> initialList = (List<Object>) o;
				// Results go into a new list in the same order, so the input list is left
				// unchanged.
				List<Object> res = new ArrayList<Object>(initialList.size());
				for (Object o2 : initialList) {
					res.add(mUnitConversion.convert(o2));
				}
							
				return res;
			}
		}
		
		
		
		
		
		/* More Units Conversions */
		
		// 1 Yard = 0.9143999814987183m
		
		
		// Mass 
		public static class EnergyToCaloriesConversion implements UnitConversion {
			private final double mMass;
			
			public EnergyToCaloriesConversion(double mass) {
				mMass = mass;
			}
			

			@Override
			public Object convert(Object o) {
				double res = (Double) o;
				// Divides by 1000 before scaling by the stored mass, so 2000.0 with a mass of 3
				// returns 6.0.
				res /= 1000.0;
				res *= mMass;
				return res;
			}
			
		}
		
		
		// Length
		public static class YardsToMetersConversion implements UnitConversion {
			@Override
			public Object convert(Object o) {
				double res = (Double) o;
				res *= 0.9143999814987183;
				return res;
			}
			
		}
		
		public static class MetersToYardsConversion implements UnitConversion {
			@Override
			public Object convert(Object o) {
				double res = (double)o;
				res /= 0.9143999814987183;
				return res;
			}
		}
		

		
		public static class FeetToMetersConversion implements UnitConversion {
			@Override
			public Object convert(Object o) {
				double res = (double)o;
				res *= 0.30480000376701355;
				return res;
			}
		}
		
		
		public static class MetersToFeetConversion implements UnitConversion {
			@Override
			public Object convert(Object o) {
				double res = (double) o;
				res /= 0.30480000376701355;
				return res;
			}
		}
		
		public static class MilesToMetersConversion implements UnitConversion {
			@Override
			public Object convert(Object o) {
				double res = (double)o;
				res *= 1000;
				// Multiplying by 1000 and then dividing by this factor turns 1.0 into about
				// 1609.3.
				res /= 0.621399998664856;
				return res;
			}
		}
		
		public static class MetersToMilesConversion implements UnitConversion {
			@Override
			public Object convert(Object o) {
				double res = (double)o;
				res /= 1000;
				res *= 0.621399998664856;
				return res;
			}
		}
		
	}
	

}
