/*
 * Maps the admin_areas table to an entity for a hierarchy of administrative areas, each with a
 * native name, six translated names, an ISO code, a numeric level and a link to its parent. Name
 * lookups all flow through getName(locale, forceTranslation), which either asks GLSTLocaleHelper
 * to pick a translation or hands off to LocalizedFieldsUtils; the slug, upper-case and
 * complete-name methods build on it. Equality and hashCode rest on the id alone, while a separate
 * content hash over the HashInclude fields is published in JSON. AdminAreas1 and AdminAreas2
 * convert themselves into this type.
 */
package com.fenvelin.belveria.entities;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonView;
import com.fenvelin.libs.sityapi.Identifiable;
import com.fenvelin.libs.util.CryptoUtils;
import com.fenvelin.libs.util.HashInclude;
import com.fenvelin.libs.util.LocalizedFieldsUtils;
import com.fenvelin.libs.util.StringUtils;
import com.fenvelin.belveria.helper.GLSTLocaleHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

@Entity
@Table(name = "admin_areas")
@XmlRootElement
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@JsonIgnoreProperties(ignoreUnknown = true)
@NamedQueries({
    @NamedQuery(name = "AdminAreas.findAll", query = "SELECT a FROM AdminAreas a")
    , @NamedQuery(name = "AdminAreas.findById", query = "SELECT a FROM AdminAreas a WHERE a.id = :id")
    , @NamedQuery(name = "AdminAreas.findByNameNativeAndAdminLevelAndParent", query = "SELECT a FROM AdminAreas a WHERE a.nameNative = :nameNative AND a.adminLevel = :adminLevel AND a.parentAdminArea = :parentAdminArea")
    ,	@NamedQuery(name = "AdminAreas.findByIso2", query = "SELECT a FROM AdminAreas a WHERE a.iso2 = :iso2")
    ,	@NamedQuery(name = "AdminAreas.findByMultipleIso2", query = "SELECT a FROM AdminAreas a WHERE a.iso2 IN (:iso2)")
    ,	@NamedQuery(name = "AdminAreas.findByParent", query = "SELECT a from AdminAreas a WHERE a.parentAdminArea.id = :id")
})
public class AdminAreas implements Serializable, Identifiable {

	// Localized labels for the placeholder area; unknownAdminArea writes the English one into
	// every name field.
	public static final String NAME_UNKNOWN_EN = "Unknown";
	public static final String NAME_UNKNOWN_FR = "Inconnu";
	public static final String NAME_UNKNOWN_NL = "Onbekend";
	public static final String NAME_UNKNOWN_DE = "Unbekannt";
	public static final String NAME_UNKNOWN_ES = "Desconocido";
	public static final String NAME_UNKNOWN_IT = "Sconosciuto";
	// Id given to the placeholder area; AdminAreas1 and AdminAreas2 also keep this value unchanged
	// when converting.
	public static final int UNKNOWN = -1;

	// Values stored in adminLevel; AdminAreas1 and AdminAreas2 stamp levels 1 and 2 on the areas
	// they build.
	public static final int ADMIN_LEVEL_COUNTRY = 0;
	public static final int ADMIN_LEVEL_ADMIN1 = 1;
	public static final int ADMIN_LEVEL_ADMIN2 = 2;
	public static final int ADMIN_LEVEL_COMMUNE = 3;
	public static final int ADMIN_LEVEL_LOCALITY = 4;

	private static final long serialVersionUID = 1L;
	@Basic(optional = false)
	@Id@Column(name = "id")
	@GenericGenerator(name = "UseIdOrGenerateGenerator",
		strategy = "com.fenvelin.belveria.persistence.UseIdOrGenerateGenerator",
		parameters = @Parameter(name = "sequence", value = "seq_admin_areas")
	)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator="UseIdOrGenerateGenerator")private Integer id;



	// The fields marked HashInclude feed the JSON "hashCode" value through CryptoUtils. Changing
	// any of them changes that value.
	@Column(name = "name_native")@HashInclude
	private String nameNative;
	@Column(name = "name_fr")@HashInclude
	private String nameFr;
	@Column(name = "name_en")@HashInclude
	private String nameEn;
	@Column(name = "name_nl")@HashInclude
	private String nameNl;
	@Column(name = "name_de")@HashInclude
	private String nameDe;
	@Column(name = "name_es")@HashInclude
	private String nameEs;
	@Column(name = "name_it")@HashInclude
	private String nameIt;
	// Not marked HashInclude, so changing iso2, like the parent or id, leaves the JSON content
	// hash unchanged.
	@Column(name="iso2")
	private String iso2;
	// While a Jackson view is active, the parent is written only if that view is WithParent or
	// extends it.
	@JoinColumn(name = "parent_admin_area", referencedColumnName = "id")
	@ManyToOne@JsonView(AdminAreas.WithParent.class)
	private AdminAreas parentAdminArea;
	@Column(name = "admin_level")@HashInclude
	private Integer adminLevel;

	public AdminAreas() {
	}

	// Leaves id null; the parentCategory argument becomes parentAdminArea.
	public AdminAreas(String nameNative, String nameFr, String nameEn, String nameNl, String nameDe, String nameEs, String nameIt,
						Integer adminLevel, AdminAreas parentCategory) {
		this.nameNative = nameNative;
		this.nameFr = nameFr;
		this.nameEn = nameEn;
		this.nameNl = nameNl;
		this.nameDe = nameDe;
		this.nameEs = nameEs;
		this.nameIt = nameIt;
		this.adminLevel = adminLevel;
		this.parentAdminArea = parentCategory;
	}

	public AdminAreas(Integer id) {
		this.id = id;
	}

	@Override
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getNameFr() {
		return nameFr;
	}

	public void setNameFr(String nameFr) {
		this.nameFr = nameFr;
	}

	public String getNameEn() {
		return nameEn;
	}

	public void setNameEn(String nameEn) {
		this.nameEn = nameEn;
	}

	public String getNameNl() {
		return nameNl;
	}

	public void setNameNl(String nameNl) {
		this.nameNl = nameNl;
	}

	public String getNameDe() {
		return nameDe;
	}

	public void setNameDe(String nameDe) {
		this.nameDe = nameDe;
	}

	public String getNameEs() {
		return nameEs;
	}

	public void setNameEs(String nameEs) {
		this.nameEs = nameEs;
	}

	public String getNameIt() {
		return nameIt;
	}

	public void setNameIt(String nameIt) {
		this.nameIt = nameIt;
	}

	// Goes through getName(locale), so the slug comes from the forced translation, falling back to
	// the native name.
	public String getNameSlug(String locale){
		return StringUtils.makeSlug(getName(locale));
	}
	
	public String getNameSlugFr(){
		return StringUtils.makeSlug(getNameFr());
	}
	
	public String getNameSlugEn(){
		return StringUtils.makeSlug(nameEn);
	}
	
	public String getNameSlugNl(){
		return StringUtils.makeSlug(nameNl);
	}
	
	public String getNameSlugDe(){
		return StringUtils.makeSlug(nameDe);
	}
	
	public String getNameSlugEs(){
		return StringUtils.makeSlug(nameEs);
	}
	
	public String getNameSlugIt(){
		return StringUtils.makeSlug(nameIt);
	}

	public String getNameNative() {
		return nameNative;
	}

	public void setNameNative(String nameNative) {
		this.nameNative = nameNative;
	}

	// Overwrites the native name too, so the language names and the native one all hold the same
	// text afterward.
	public void setNameAll(String name) {
		this.nameFr = name;
		this.nameEn = name;
		this.nameNl = name;
		this.nameDe = name;
		this.nameEs = name;
		this.nameIt = name;
		this.nameNative = name;
	}

	public Integer getAdminLevel() {
		return adminLevel;
	}

	public void setAdminLevel(Integer adminLevel) {
		this.adminLevel = adminLevel;
	}

	public AdminAreas getParentAdminArea() {
		return parentAdminArea;
	}

	// The setter name differs from the getter name, although both act on parentAdminArea.
	public void setParentCategory(AdminAreas parentCategory) {
		this.parentAdminArea = parentCategory;
	}

	@Override
	public boolean equals(Object object) {
		// TODO: Warning - this method won't work in the case the id fields are not set
		if (!(object instanceof AdminAreas)) {
			return false;
		}
		AdminAreas other = (AdminAreas) object;
		// Ids alone decide: two instances with null ids are equal, a null id never matches a set
		// one, and names, level and parent are ignored.
		return (this.id != null || other.id == null) && (this.id == null || this.id.equals(other.id));
	}

	@Override
	public String toString() {
		return "com.fenvelin.sitytrail.trails.entities.AdminAreas[ id=" + id + " ]";
	}

	public String getIso2() {
		return iso2;
	}

	public void setIso2(String iso2) {
		this.iso2 = iso2;
	}

	// Prefers the native name; only when it is null does it fall back to the forced English
	// translation, which may itself end on the null native name.
	@Deprecated
	public String getName(){
		if(nameNative!=null) return nameNative;
		return getName(Locale.ENGLISH.getLanguage());
	}

	public String getName(String locale){
		return getName(locale, true);
	}

	// With forceTranslation true, the helper chooses among the six language fields for the locale,
	// and a null or empty choice falls back to nameNative. With false, the lookup is handed to
	// LocalizedFieldsUtils with the field prefix "name".
	public String getName(String locale, boolean forceTranslation){
		if( forceTranslation ) {
			String admin = GLSTLocaleHelper.translateToLocale(new Locale(locale),
                                                              nameFr, nameEn, nameNl, nameDe, nameEs, nameIt);
			if(admin!=null&&!admin.equals("")) return admin;
			else return nameNative;
		}
		return LocalizedFieldsUtils.getLocalizedField(this, "name", locale);
	}

	public String getNameMaj(String locale){
		// toUpperCase uses the JVM default locale; a null name stays null.
		String name = getName(locale);
		return (name!=null) ? name.toUpperCase() : null;
	}

	@Deprecated
	public String getNameMaj(){
		String name = getName();
		return (name!=null) ? name.toUpperCase() : null;
	}

	// Builds a transient placeholder with id -1 and the English "Unknown" label in every name
	// field, with no level or parent.
	public static AdminAreas unknownAdminArea(){
		AdminAreas uk = new AdminAreas(UNKNOWN);
		uk.setNameAll(NAME_UNKNOWN_EN);
		return uk;
	}

	// Hashes the id, in line with equals(), which compares ids only.
	@Override
	public int hashCode(){
		return (id != null ? id.hashCode() : 0);
	}

	// Hash of the HashInclude fields, exposed in JSON as "hashCode".
	@JsonGetter("hashCode")
	private int getContentHashCode(){
		return CryptoUtils.getHashCode(this);
	}

	// Lists this area's name, then each ancestor's, walking parent links until one is null. For
	// example, area A under B under C gives "A, B, C". Each name is resolved through
	// getName(locale).
	public String getCompleteName(String locale){
		List<String> names = new ArrayList<>();
		names.add(getName(locale));

		if( getParentAdminArea()!=null ){
			AdminAreas current = getParentAdminArea();
			String hierarchicSlug = "";
			while( current!=null ){
				if( current.getIso2()!=null ){
					hierarchicSlug = current.getIso2().toLowerCase() + "-" + current.getNameSlugFr() + "/" + hierarchicSlug;
				} else {
					hierarchicSlug = current.getId() + "-" + current.getNameSlugFr() + "/" + hierarchicSlug;
				}
				names.add(current.getName(locale));
				current = current.getParentAdminArea();
			}
		}

		return String.join(", ", names);
	}
	
	// Jackson view markers; WithParent controls whether parentAdminArea is written.
	public static interface Limited {};
	public static interface WithParent {};

}
