/*
 * Plain mutable bean holding three string attributes of a user, each null until its setter is
 * called, with no validation or other behavior.
 */
package com.fenvelin.ssoclient.entities;

public class UsersMetadata {

	private String mProvenance;
	private String mOrigin;
    private String mLangMat;
    
    public String getLangMat() {
		return mLangMat;
	}
	public void setLangMat(String langMat) {
		this.mLangMat = langMat;
	}
	public String getProvenance() {
		return mProvenance;
	}
	public void setProvenance(String provenance) {
		this.mProvenance = provenance;
	}
	public String getOrigin() {
		return mOrigin;
	}
	public void setOrigin(String origin) {
		this.mOrigin = origin;
	}
}
