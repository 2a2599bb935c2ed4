/*
 * Maps a trails_criteria row: one value of a Criteria attached to one trail, stored as a plain
 * string or an HTML string, each in a default column plus en, nl, de, es and it variants, or as a
 * number or a timestamp. The value getters and setters marked @Override implement CriteriaValues,
 * so code written against that interface can read and set them, with setCriterableId attaching the
 * owning trail by id. compareTo orders values by their criterion's weight, heaviest first.
 * Equality and hashing rest on the integer id.
 */
package com.fenvelin.belveria.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Date;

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
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

@JsonIgnoreProperties(ignoreUnknown = true)
@Entity
@NamedQueries
({
	// Each lookup matches one column exactly; findByIdCriteriaAndIdCriterable navigates both
	// associations, matching the criterion's id and the trail's id, so callers pass the trail id
	// as idCriterable.
	@NamedQuery(name = "TrailsCriteria.findAll", query = "SELECT t FROM TrailsCriteria t"),
	@NamedQuery(name = "TrailsCriteria.findById", query = "SELECT t FROM TrailsCriteria t WHERE t.id = :id"),
	@NamedQuery(name = "TrailsCriteria.findByValueString", query = "SELECT t FROM TrailsCriteria t WHERE t.valueString = :valueString"),
	@NamedQuery(name = "TrailsCriteria.findByValueStringEn", query = "SELECT t FROM TrailsCriteria t WHERE t.valueStringEn = :valueStringEn"),
	@NamedQuery(name = "TrailsCriteria.findByValueStringNl", query = "SELECT t FROM TrailsCriteria t WHERE t.valueStringNl = :valueStringNl"),
	@NamedQuery(name = "TrailsCriteria.findByValueStringDe", query = "SELECT t FROM TrailsCriteria t WHERE t.valueStringDe = :valueStringDe"),
	@NamedQuery(name = "TrailsCriteria.findByValueStringEs", query = "SELECT t FROM TrailsCriteria t WHERE t.valueStringEs = :valueStringEs"),
	@NamedQuery(name = "TrailsCriteria.findByValueStringIt", query = "SELECT t FROM TrailsCriteria t WHERE t.valueStringIt = :valueStringIt"),
	@NamedQuery(name = "TrailsCriteria.findByValueHtmlstring", query = "SELECT t FROM TrailsCriteria t WHERE t.valueHtmlstring = :valueHtmlstring"),
	@NamedQuery(name = "TrailsCriteria.findByValueHtmlstringEn", query = "SELECT t FROM TrailsCriteria t WHERE t.valueHtmlstringEn = :valueHtmlstringEn"),
	@NamedQuery(name = "TrailsCriteria.findByValueHtmlstringNl", query = "SELECT t FROM TrailsCriteria t WHERE t.valueHtmlstringNl = :valueHtmlstringNl"),
	@NamedQuery(name = "TrailsCriteria.findByValueHtmlstringDe", query = "SELECT t FROM TrailsCriteria t WHERE t.valueHtmlstringDe = :valueHtmlstringDe"),
	@NamedQuery(name = "TrailsCriteria.findByValueHtmlstringEs", query = "SELECT t FROM TrailsCriteria t WHERE t.valueHtmlstringEs = :valueHtmlstringEs"),
	@NamedQuery(name = "TrailsCriteria.findByValueHtmlstringIt", query = "SELECT t FROM TrailsCriteria t WHERE t.valueHtmlstringIt = :valueHtmlstringIt"),
	@NamedQuery(name = "TrailsCriteria.findByValueNumeric", query = "SELECT t FROM TrailsCriteria t WHERE t.valueNumeric = :valueNumeric"),
	@NamedQuery(name = "TrailsCriteria.findByValueDate", query = "SELECT t FROM TrailsCriteria t WHERE t.valueDate = :valueDate"),
	@NamedQuery(name = "TrailsCriteria.findByIdCriteriaAndIdCriterable", query = "SELECT t FROM TrailsCriteria t WHERE t.criteria.id = :idCriteria AND t.idTrail.id= :idCriterable")
})
@Table(name = "trails_criteria"  )
@XmlRootElement
public class TrailsCriteria
implements Serializable, Comparable<TrailsCriteria>, CriteriaValues 
{
    private static final long serialVersionUID = 1L;
    // The criterion whose value this row holds; compareTo calls getWeight on it, so it must be set
    // on both rows being compared.
    @JoinColumn(name = "id_criteria", referencedColumnName = "id")
    @ManyToOne
    private Criteria criteria;
    // Owning trail, written to id_trail; @JsonIgnore keeps it out of JSON in both directions, so a
    // deserialized value has no trail until setIdTrail or setCriterableId is called.
    @JsonIgnore
    @JoinColumn(name = "id_trail", referencedColumnName = "id")
    @ManyToOne
    private Trails idTrail;
    // TIMESTAMP keeps both the date and the time of day when the value is stored.
    @Column(name = "value_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date valueDate;
    // HTML-formatted text in the default column; variants suffixed de, en, es, it and nl follow,
    // each a separate nullable column with its own getter, setter and named query.
    @Column(name = "value_htmlstring")
    private String valueHtmlstring;
    @Column(name = "value_htmlstring_de")
    private String valueHtmlstringDe;
    @Column(name = "value_htmlstring_en")
    private String valueHtmlstringEn;
    @Column(name = "value_htmlstring_es")
    private String valueHtmlstringEs;
    @Column(name = "value_htmlstring_it")
    private String valueHtmlstringIt;
    @Column(name = "value_htmlstring_nl")
    private String valueHtmlstringNl;
    // Boxed so that an absent numeric value is stored as SQL NULL rather than 0.
    @Column(name = "value_numeric")
    private Double valueNumeric;
    // Plain-text counterpart of valueHtmlstring, with the same suffixed variants.
    @Column(name = "value_string")
    private String valueString;
    @Column(name = "value_string_de")
    private String valueStringDe;
    @Column(name = "value_string_en")
    private String valueStringEn;
    @Column(name = "value_string_es")
    private String valueStringEs;
    @Column(name = "value_string_it")
    private String valueStringIt;
    @Column(name = "value_string_nl")
    private String valueStringNl;
    // Declared as a sequence-backed generated id, but the strategy class named in
    // @GenericGenerator supplies the value and receives seq_trails_criteria as its sequence
    // parameter; the Integer constructor and setId also let callers assign an id themselves.
    @Basic(optional = false)
    @Column(name = "id")
    @Id
	@GeneratedValue(generator = "UseIdOrGenerateGenerator",strategy = GenerationType.SEQUENCE)
	@GenericGenerator(
			name = "UseIdOrGenerateGenerator",
			strategy = "com.fenvelin.belveria.persistence.UseIdOrGenerateGenerator",
			parameters = {
				@Parameter(name = "sequence", value = "seq_trails_criteria")
			}
		)
    private Integer id;

    public TrailsCriteria() {}

    // Sets only the id; every value field and both associations stay null.
    public TrailsCriteria(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @Override
    public String getValueString() {
        return valueString;
    }

    @Override
    public void setValueString(String valueString) {
        this.valueString = valueString;
    }

    @Override
    public String getValueStringEn() {
        return valueStringEn;
    }

    @Override
    public void setValueStringEn(String valueStringEn) {
        this.valueStringEn = valueStringEn;
    }

    @Override
    public String getValueStringNl() {
        return valueStringNl;
    }

    @Override
    public void setValueStringNl(String valueStringNl) {
        this.valueStringNl = valueStringNl;
    }

    @Override
    public String getValueStringDe() {
        return valueStringDe;
    }

    @Override
    public void setValueStringDe(String valueStringDe) {
        this.valueStringDe = valueStringDe;
    }

    @Override
    public String getValueStringEs() {
        return valueStringEs;
    }

    @Override
    public void setValueStringEs(String valueStringEs) {
        this.valueStringEs = valueStringEs;
    }

    @Override
    public String getValueStringIt() {
        return valueStringIt;
    }

    @Override
    public void setValueStringIt(String valueStringIt) {
        this.valueStringIt = valueStringIt;
    }

    @Override
    public String getValueHtmlstring() {
        return valueHtmlstring;
    }

    @Override
    public void setValueHtmlstring(String valueHtmlstring) {
        this.valueHtmlstring = valueHtmlstring;
    }

    @Override
    public String getValueHtmlstringEn() {
        return valueHtmlstringEn;
    }

    @Override
    public void setValueHtmlstringEn(String valueHtmlstringEn) {
        this.valueHtmlstringEn = valueHtmlstringEn;
    }

    @Override
    public String getValueHtmlstringNl() {
        return valueHtmlstringNl;
    }

    @Override
    public void setValueHtmlstringNl(String valueHtmlstringNl) {
        this.valueHtmlstringNl = valueHtmlstringNl;
    }

    @Override
    public String getValueHtmlstringDe() {
        return valueHtmlstringDe;
    }

    @Override
    public void setValueHtmlstringDe(String valueHtmlstringDe) {
        this.valueHtmlstringDe = valueHtmlstringDe;
    }

    @Override
    public String getValueHtmlstringEs() {
        return valueHtmlstringEs;
    }

    @Override
    public void setValueHtmlstringEs(String valueHtmlstringEs) {
        this.valueHtmlstringEs = valueHtmlstringEs;
    }

    @Override
    public String getValueHtmlstringIt() {
        return valueHtmlstringIt;
    }

    @Override
    public void setValueHtmlstringIt(String valueHtmlstringIt) {
        this.valueHtmlstringIt = valueHtmlstringIt;
    }

    @Override
    public Double getValueNumeric() {
        return valueNumeric;
    }

    @Override
    public void setValueNumeric(Double valueNumeric) {
        this.valueNumeric = valueNumeric;
    }

    @Override
    public Date getValueDate() {
        return valueDate;
    }

    @Override
    public void setValueDate(Date valueDate) {
        this.valueDate = valueDate;
    }

    public Trails getIdTrail() {
        return idTrail;
    }

    public void setIdTrail(Trails idTrail) {
        this.idTrail = idTrail;
    }

    public Criteria getCriteria() {
    	return criteria;
    }
    
    @Override
    public void setCriteria(Criteria criteria) {
    	this.criteria = criteria;
    }
    
    @Override
    public int hashCode() {
        int hash = 0;
        // Only the id is hashed, so an unsaved row with a null id hashes to 0, and its hash
        // changes once an id is assigned; a row held in a hash-based collection at that moment
        // stays filed under its old hash.
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof TrailsCriteria)) {
            return false;
        }
        TrailsCriteria other = (TrailsCriteria) object;
        // Null ids are equal to each other and to nothing else; otherwise Integer.equals compares
        // the values, so two separate unsaved rows count as equal.
        return (this.id != null || other.id == null) && (this.id == null || this.id.equals(other.id));
    }

    @Override
    public String toString() {
        return "com.fenvelin.sitytrail.trails.entities.TrailsCriteria[ id=" + id + " ]";
    }

	@Override
	public int compareTo(TrailsCriteria t2) {
		// Orders by descending weight with null weights last: weights 5 and 3 give -1, so 5 sorts
		// first; 3 against 5 gives 1; a null weight against 3 gives 1, placing it after; two null
		// or equal weights give 0.
		Criteria c1 = this.getCriteria();
		Criteria c2 = t2.getCriteria();
		if (c1.getWeight() == null) 
		{
			if (c2.getWeight() == null) {return 0;} // obj1 and obj2 has null weight
			else return 1;
		}
		else 
		{
			if (c2.getWeight() == null) {return -1;}
			else
			{
				// Comparing the other row's weight against this one's, rather than the reverse, is
				// what makes larger weights sort first.
				if (c2.getWeight() < c1.getWeight()) {return -1;}
				else if (c2.getWeight() > c1.getWeight()) {return 1;}
				else {return 0;}
			}
		}
	}

	@Override
	public void setCriterableId(Integer criterableId) {
		// Attaches the owner by wrapping the given id in a new Trails built with its id
		// constructor; this call loads no trail from the database.
		this.setIdTrail(new Trails(criterableId));
	}

}
