/*
 * Role predicates checked against a semicolon-separated role string. And passes when each of its
 * roles appears, and Or passes when any of its roles appears or any nested And passes. An empty
 * string as the first entry makes either predicate pass unconditionally.
 */
package com.fenvelin.ssoclient.sityapi;

public class Roles {
	private Roles() {
	}

	/**
	 * Passes if every listed role is held.
	 */
	public static class And implements RolesGroup {
		private final String[] mRoles;
		public And(String...roles) {
			mRoles = roles;
		}
		
		@Override
		public boolean check(String pRoles) {
			// Example: And("a","b") checked against "b;a" passes, while against "a" it fails
			// because b is missing.
			if(mRoles.length >= 1 && mRoles[0].equals("")) return true;
			String roles[] = pRoles.split(";");
			for(int i=0; i<mRoles.length; i++) {
				boolean held = false;
				for(int j=0; j<roles.length; j++) {
					if(mRoles[i].equals(roles[j])) {
						held = true;
					}
				}
				if(!held) {
					return false;
				}
			}
			
			// Reached only when every role was found, so an And built with no roles returns false.
			return mRoles.length > 0;
		}
	}
	
	public static class Or implements RolesGroup {
		private final Object[] mRoles;
		public Or(String... roles) {
			mRoles = roles;
		}
		public Or(And...Ands) {
			mRoles = Ands;
		}
		@Override
		public boolean check(String pRoles) {
			if(mRoles.length >= 1 && mRoles[0].equals("")) return true;
			
			String roles[] = pRoles.split(";");
			for(int i=0; i<mRoles.length; i++) {
				if(mRoles[i] instanceof String) {
					for(int j=0; j<roles.length; j++) {
						if(mRoles[i].equals(roles[j])) {
							return true;
						}
					}
				} else {
					// Non-string entries come only from the And constructor, so this cast holds.
					And andMRole = (And) mRoles[i];
					if( andMRole.check(pRoles) ) {
						return true;
					}
				}
			}
			
			return false;
		}
		
		/**
		 * Joins the entries with semicolons; nested And entries print with Object's default
		 * toString.
		 */
		public String toString() {
			if(mRoles.length == 1) {
				return mRoles[0].toString();
			}
			StringBuilder sb = new StringBuilder("");
			for(int i=0; i<mRoles.length; i++) {
				sb.append(mRoles[i].toString());
				
				if(i < mRoles.length - 1) {
					sb.append(";");
				}
			}
			
			return sb.toString();
		}
	}
}
