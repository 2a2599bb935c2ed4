/*
 * JPA entity for the communities_criteria table, where each row holds one criterion value attached
 * to one community. A value can be stored as a date, a number, a plain string or an HTML string,
 * and the string and HTML forms each have five language variants. Generic criterion code fills a
 * row through the CriteriaValues methods: setCriteria links the criterion, setCriterableId links
 * the owning community by id, and the value setters store the data. Identity depends only on the
 * generated id, and instances go into Hibernate's second-level cache with read-write concurrency.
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
 * JSON deserialization skips unknown properties instead of failing, so payloads may carry extra
 * fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Entity
@Table(name = "communities_criteria")
@NamedQueries({
	@NamedQuery(name = "CommunitiesCriteria.findAll", query = "SELECT c FROM CommunitiesCriteria c"),
	@NamedQuery(name = "CommunitiesCriteria.findById", query = "SELECT c FROM CommunitiesCriteria c WHERE c.id = :id"),
	@NamedQuery(name = "CommunitiesCriteria.findByValueString", query = "SELECT c FROM CommunitiesCriteria c WHERE c.valueString = :valueString"),
	@NamedQuery(name = "CommunitiesCriteria.findByValueHtmlstring", query = "SELECT c FROM CommunitiesCriteria c WHERE c.valueHtmlstring = :valueHtmlstring"),
	@NamedQuery(name = "CommunitiesCriteria.findByValueNumeric", query = "SELECT c FROM CommunitiesCriteria c WHERE c.valueNumeric = :valueNumeric"),
	@NamedQuery(name = "CommunitiesCriteria.findByValueDate", query = "SELECT c FROM CommunitiesCriteria c WHERE c.valueDate = :valueDate"),
	@NamedQuery(name = "CommunitiesCriteria.findByIdCriteriaAndIdCriterable", query = "SELECT c FROM CommunitiesCriteria c WHERE c.criteria.id = :idCriteria AND c.idCommunity.id= :idCriterable")})
@XmlRootElement
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class CommunitiesCriteria implements Serializable, CriteriaValues {

    private static final long serialVersionUID = 1L;
    // Criterion this value belongs to, joined through id_criteria; many rows can share one
    // criterion.
    @JoinColumn(name = "id_criteria", referencedColumnName = "id")
    @ManyToOne
    private Criteria criteria;
    // Owning community, joined through id_community; setCriterableId fills it with an id-only
    // reference.
    @JoinColumn(name = "id_community", referencedColumnName = "id")
    @ManyToOne
    private Communities idCommunity;
    // Stored with full timestamp precision, so the time of day is kept as well as the date.
    @Column(name = "value_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date valueDate;
    // Language-neutral HTML value; the _de, _en, _es, _it and _nl fields below hold the
    // per-language versions.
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
    // Wrapper type, so a row with no numeric value can hold null instead of 0.
    @Column(name = "value_numeric")
    private Double valueNumeric;
    // Language-neutral plain string; its per-language versions follow.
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
    
    // The key comes from the custom generator named here, which is configured with the sequence
    // seq_communities_criteria. Both annotations are needed because @GeneratedValue refers to the
    // generator by that name.
    @Id
    @GenericGenerator(
    	name = "UseIdOrGenerateGenerator",
    	strategy="com.fenvelin.belveria.persistence.UseIdOrGenerateGenerator",
    	parameters = {@Parameter(name="sequence", value="seq_communities_criteria")}
    )
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator="UseIdOrGenerateGenerator")
    @Basic(optional = false)
    @Column(name = "id")
    private Integer id;
    
    public CommunitiesCriteria() {
    }

    // Builds an instance that carries only its key, for example to stand for an existing row.
    public CommunitiesCriteria(Integer id) {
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
    public String getValueHtmlstring() {
        return valueHtmlstring;
    }

    @Override
    public void setValueHtmlstring(String valueHtmlstring) {
        this.valueHtmlstring = valueHtmlstring;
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

    // Has no @Override because CriteriaValues declares only the setter for the criterion.
    public Criteria getCriteria() {
        return criteria;
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    // @JsonIgnore keeps the owning community out of JSON output, so serializing a value never
    // pulls in its community.
    @JsonIgnore
    public Communities getIdCommunity() {
        return idCommunity;
    }

    public void setIdCommunity(Communities idCommunity) {
        this.idCommunity = idCommunity;
    }

    // Uses only id, so the hash stays stable while other fields change; every unsaved instance
    // hashes to 0.
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    // Compares ids only. Two unsaved instances (both ids null) are equal, and an unsaved instance
    // never equals a saved one, so putting several new values in a HashSet keeps just one of them.
    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof CommunitiesCriteria)) {
            return false;
        }
        CommunitiesCriteria other = (CommunitiesCriteria) object;
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.fenvelin.sitytrail.trails.entities.CommunitiesCriteria[ id=" + id + " ]";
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

	// Wraps the id in a new Communities that carries nothing else, so the foreign key can be set
	// without loading the community. For example, setCriterableId(42) links this value to
	// community 42.
	@Override
	public void setCriterableId(Integer criterableId) {
		setIdCommunity(new Communities(criterableId));
	}
	
}
