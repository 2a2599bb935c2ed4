/*
 * Entity holding one criterion value for a POI. It links a Criteria and a Pois and stores the
 * value in typed columns: plain text and HTML text, each with de/en/es/it/nl variants, plus a
 * number and a timestamp. Implementing CriteriaValues lets shared code fill these columns and set
 * the owner through setCriterableId without naming this class. compareTo sorts values by their
 * criterion's weight, heaviest first. The entity is cached read-write in the Hibernate
 * second-level cache.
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

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/**
 * Entity of table pois_criteria
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Entity
@NamedQueries({
    // findByIdCriteriaAndIdCriterable navigates p.criteria.id and p.idPoi.id, so both of its
    // parameters are plain ids rather than entity instances.
    @NamedQuery(name = "PoisCriteria.findAll", query = "SELECT p FROM PoisCriteria p"),
    @NamedQuery(name = "PoisCriteria.findById", query = "SELECT p FROM PoisCriteria p WHERE p.id = :id"),
    @NamedQuery(name = "PoisCriteria.findByValueString", query = "SELECT p FROM PoisCriteria p WHERE p.valueString = :valueString"),
    @NamedQuery(name = "PoisCriteria.findByValueStringEn", query = "SELECT p FROM PoisCriteria p WHERE p.valueStringEn = :valueStringEn"),
    @NamedQuery(name = "PoisCriteria.findByValueStringNl", query = "SELECT p FROM PoisCriteria p WHERE p.valueStringNl = :valueStringNl"),
    @NamedQuery(name = "PoisCriteria.findByValueStringDe", query = "SELECT p FROM PoisCriteria p WHERE p.valueStringDe = :valueStringDe"),
    @NamedQuery(name = "PoisCriteria.findByValueStringEs", query = "SELECT p FROM PoisCriteria p WHERE p.valueStringEs = :valueStringEs"),
    @NamedQuery(name = "PoisCriteria.findByValueStringIt", query = "SELECT p FROM PoisCriteria p WHERE p.valueStringIt = :valueStringIt"),
    @NamedQuery(name = "PoisCriteria.findByValueHtmlstring", query = "SELECT p FROM PoisCriteria p WHERE p.valueHtmlstring = :valueHtmlstring"),
    @NamedQuery(name = "PoisCriteria.findByValueHtmlstringEn", query = "SELECT p FROM PoisCriteria p WHERE p.valueHtmlstringEn = :valueHtmlstringEn"),
    @NamedQuery(name = "PoisCriteria.findByValueHtmlstringNl", query = "SELECT p FROM PoisCriteria p WHERE p.valueHtmlstringNl = :valueHtmlstringNl"),
    @NamedQuery(name = "PoisCriteria.findByValueHtmlstringDe", query = "SELECT p FROM PoisCriteria p WHERE p.valueHtmlstringDe = :valueHtmlstringDe"),
    @NamedQuery(name = "PoisCriteria.findByValueHtmlstringEs", query = "SELECT p FROM PoisCriteria p WHERE p.valueHtmlstringEs = :valueHtmlstringEs"),
    @NamedQuery(name = "PoisCriteria.findByValueHtmlstringIt", query = "SELECT p FROM PoisCriteria p WHERE p.valueHtmlstringIt = :valueHtmlstringIt"),
    @NamedQuery(name = "PoisCriteria.findByValueNumeric", query = "SELECT p FROM PoisCriteria p WHERE p.valueNumeric = :valueNumeric"),
    @NamedQuery(name = "PoisCriteria.findByValueDate", query = "SELECT p FROM PoisCriteria p WHERE p.valueDate = :valueDate"),
    @NamedQuery(name = "PoisCriteria.findByIdCriteriaAndIdCriterable", query = "SELECT p FROM PoisCriteria p WHERE p.criteria.id = :idCriteria AND p.idPoi.id= :idCriterable")})
@Table(name = "pois_criteria")
@XmlRootElement
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class PoisCriteria implements Serializable, Comparable<PoisCriteria>, CriteriaValues {
    private static final long serialVersionUID = 1L;
    // Optional by JPA default, but compareTo dereferences it without a check, so every element
    // that is sorted needs a non-null criteria.
    @JoinColumn(name = "id_criteria", referencedColumnName = "id")
    @ManyToOne
    private Criteria criteria;
    // @JsonIgnore makes Jackson skip this property both when writing and when reading JSON, so
    // serialized values do not carry their POI.
    @JsonIgnore
    @JoinColumn(name = "id_poi", referencedColumnName = "id")
    @ManyToOne
    private Pois idPoi;
    // TIMESTAMP keeps both the date and the time of day.
    @Column(name = "value_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date valueDate;
    // The column without a suffix holds the base HTML value, and the suffixed columns below hold
    // the per-language variants.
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
    // Nullable Double, so a missing numeric value stays null instead of 0.
    @Column(name = "value_numeric")
    private Double valueNumeric;
    // Base plain-text value; its language variants follow in the same pattern as the HTML columns.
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
    // Ids come from the custom generator class named below, configured with the sequence
    // seq_pois_criteria; what it does with an id already set lies in that class.
    @Basic(optional = false)
    @Column(name = "id")
    @GeneratedValue(generator = "UseIdOrGenerateGenerator", strategy = GenerationType.SEQUENCE)
    @GenericGenerator(name = "UseIdOrGenerateGenerator", 
                        strategy = "com.fenvelin.belveria.persistence.UseIdOrGenerateGenerator", 
                        parameters = {@Parameter(name = "sequence", value = "seq_pois_criteria")})
    @Id
    private Integer id;

    public PoisCriteria() {
    }

    // Sets only the id, and leaves the relations and every value column null.
    public PoisCriteria(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    // Each value accessor overrides CriteriaValues, so code holding that interface reads and
    // writes these columns directly.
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

    // The HTML getters and setters follow the same pattern, one pair per column.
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

    // Numeric and date values are held apart from the text columns, and a criterion value normally
    // uses only the column that fits its type.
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

    public Pois getIdPoi() {
        return idPoi;
    }

    // This setter is the one that setCriterableId goes through.
    public void setIdPoi(Pois idPoi) {
        this.idPoi = idPoi;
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
        // The hash is the id's hash, or 0 before an id is assigned.
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof PoisCriteria)) {
            return false;
        }
        PoisCriteria other = (PoisCriteria) object;
        // Instances match when both ids are null or equal; the criteria, POI and values are not
        // compared.
        if ((this.id == null && other.id != null) 
                || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.fenvelin.sitytrail.trails.entities.PoisCriteria[ id=" + id + " ]";
    }

    /**
     * Orders by criteria weight, heaviest first; criteria without weight come last.
     */
    @Override
    public int compareTo(PoisCriteria otherPoisCriteria) {
        // Both criteria must be non-null, or the getWeight calls below throw a
        // NullPointerException.
        final Criteria thisCriteria = getCriteria();
        final Criteria otherCriteria = otherPoisCriteria.getCriteria();
        // A missing weight sorts after any weighted entry, and two missing weights tie.
        if (thisCriteria.getWeight() == null) {
            if (otherCriteria.getWeight() == null) {
                return 0;
            }
            else {
                return 1;
            }
        }
        else {
            // This entry has a weight and the other does not, so this one comes first.
            if (otherCriteria.getWeight() == null) {
                return -1;
            }
            else if (otherCriteria.getWeight().intValue() < thisCriteria.getWeight().intValue()) {
                return -1;
            }
            else if (otherCriteria.getWeight().intValue() > thisCriteria.getWeight().intValue()) {
                return 1;
            }
            else {
                // Equal weights tie, so a stable sort such as Collections.sort keeps their
                // existing order.
                return 0;
            }
        }
    }

    @Override
    public void setCriterableId(Integer criterableId) {
        // Wraps the bare id in a new Pois built with Pois(Integer), so the owner can be set from
        // an id alone without loading the POI.
        setIdPoi(new Pois(criterableId));
    }
    
}
