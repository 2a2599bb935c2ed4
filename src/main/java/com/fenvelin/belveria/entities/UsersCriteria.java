/*
 * Holds one value that a user has for a criterion, stored as a row of users_criteria and linked to
 * a Criteria and an STUsers through many-to-one joins. A value can be kept as plain text, HTML
 * text, a Double or a timestamp. Both text forms also have per-language columns with the suffixes
 * de, en, es, it and nl, each reached by its own getter and setter. The named queries find rows by
 * id, by one of the base value columns, or by the pair of criterion id and user id. Through the
 * CriteriaValues interface, a caller can attach the owner by a bare integer with setCriterableId,
 * without building an STUsers first.
 */
package com.fenvelin.belveria.entities;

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

/**
 * Unknown properties in incoming JSON are skipped instead of making deserialization fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Entity
@NamedQueries({
    @NamedQuery(name = "UsersCriteria.findAll", query = "SELECT u FROM UsersCriteria u"),
    @NamedQuery(name = "UsersCriteria.findById", query = "SELECT u FROM UsersCriteria u WHERE u.id = :id"),
    @NamedQuery(name = "UsersCriteria.findByValueString", query = "SELECT u FROM UsersCriteria u WHERE u.valueString = :valueString"),
    @NamedQuery(name = "UsersCriteria.findByValueHtmlstring", query = "SELECT u FROM UsersCriteria u WHERE u.valueHtmlstring = :valueHtmlstring"),
    @NamedQuery(name = "UsersCriteria.findByValueNumeric", query = "SELECT u FROM UsersCriteria u WHERE u.valueNumeric = :valueNumeric"),
    @NamedQuery(name = "UsersCriteria.findByValueDate", query = "SELECT u FROM UsersCriteria u WHERE u.valueDate = :valueDate"),
    @NamedQuery(name = "UsersCriteria.findByIdCriteriaAndIdCriterable", query = "SELECT u FROM UsersCriteria u WHERE u.criteria.id = :idCriteria AND u.userId.userId= :idCriterable")})
@Table(name = "users_criteria")
@XmlRootElement
public class UsersCriteria implements Serializable, CriteriaValues {
    private static final long serialVersionUID = 1L;
    // TemporalType.TIMESTAMP keeps the time of day as well as the date.
    @Column(name = "value_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date valueDate;
    @Column(name = "value_htmlstring")
    private String valueHtmlstring;
    // The suffixed HTML columns sit beside the base valueHtmlstring, and the findByValueHtmlstring
    // query reads only the base column.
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
    // A wrapper type, so a row with no numeric value holds null rather than 0.
    @Column(name = "value_numeric")
    private Double valueNumeric;
    @Column(name = "value_string")
    private String valueString;
    // The language variants of valueString follow the same pattern, and findByValueString matches
    // only the base column.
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
    // The criterion this value answers, stored as the foreign key id_criteria.
    @JoinColumn(name = "id_criteria", referencedColumnName = "id")
    @ManyToOne
    private Criteria criteria;
    // The owner, joined on the user_id column of the user table rather than on an id column;
    // setCriterableId fills it.
    @JoinColumn(name = "user_id", referencedColumnName = "user_id")
    @ManyToOne
    private STUsers userId;
    // The primary key comes from the custom Hibernate generator declared below, which is given the
    // sequence name seq_users_criteria.
    @Basic(optional = false)
    @Column(name = "id")
    @GeneratedValue(generator = "UseIdOrGenerateGenerator", strategy = GenerationType.SEQUENCE)
	@GenericGenerator(name = "UseIdOrGenerateGenerator", strategy = "com.fenvelin.belveria.persistence.UseIdOrGenerateGenerator", parameters ={
			@Parameter(name = "sequence", value = "seq_users_criteria") })
	@Id
    private Integer id;

    public UsersCriteria() {
    }

    // Builds an instance that carries only its key, for example to refer to a row that already
    // exists.
    public UsersCriteria(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }
    
    public String getValueString() {
		return valueString;
	}

	public void setValueString(String valueString) {
		this.valueString = valueString;
	}

	public String getValueHtmlstring() {
		return valueHtmlstring;
	}

	public void setValueHtmlstring(String valueHtmlstring) {
		this.valueHtmlstring = valueHtmlstring;
	}

	public Double getValueNumeric() {
		return valueNumeric;
	}

	public void setValueNumeric(Double valueNumeric) {
		this.valueNumeric = valueNumeric;
	}

	public Date getValueDate() {
		return valueDate;
	}

	public void setValueDate(Date valueDate) {
		this.valueDate = valueDate;
	}
	

    
    public STUsers getUserId() {
        return userId;
    }

    public void setUserId(STUsers userId) {
        this.userId = userId;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    // The parameter name differs from the field, but it sets the criteria relation.
    public void setCriteria(Criteria idCriteria) {
        this.criteria = idCriteria;
    }

    @Override
    public int hashCode() {
        // The hash rests on id alone, to stay consistent with equals; an instance whose id is null
        // hashes to 0.
        int hash = 0;
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof UsersCriteria)) {
            return false;
        }
        UsersCriteria other = (UsersCriteria) object;
        // Two instances are equal when their ids are equal, and a null id matches only another
        // null id.
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.fenvelin.sitytrail.trails.entities.UsersCriteria[ id=" + id + " ]";
    }

	public String getValueStringEn() {
		return valueStringEn;
	}

	public void setValueStringEn(String valueStringEn) {
		this.valueStringEn = valueStringEn;
	}

	public String getValueStringNl() {
		return valueStringNl;
	}

	public void setValueStringNl(String valueStringNl) {
		this.valueStringNl = valueStringNl;
	}

	public String getValueStringDe() {
		return valueStringDe;
	}

	public void setValueStringDe(String valueStringDe) {
		this.valueStringDe = valueStringDe;
	}

	public String getValueStringEs() {
		return valueStringEs;
	}

	public void setValueStringEs(String valueStringEs) {
		this.valueStringEs = valueStringEs;
	}

	public String getValueStringIt() {
		return valueStringIt;
	}

	public void setValueStringIt(String valueStringIt) {
		this.valueStringIt = valueStringIt;
	}

	public String getValueHtmlstringEn() {
		return valueHtmlstringEn;
	}

	public void setValueHtmlstringEn(String valueHtmlstringEn) {
		this.valueHtmlstringEn = valueHtmlstringEn;
	}

	public String getValueHtmlstringNl() {
		return valueHtmlstringNl;
	}

	public void setValueHtmlstringNl(String valueHtmlstringNl) {
		this.valueHtmlstringNl = valueHtmlstringNl;
	}

	public String getValueHtmlstringDe() {
		return valueHtmlstringDe;
	}

	public void setValueHtmlstringDe(String valueHtmlstringDe) {
		this.valueHtmlstringDe = valueHtmlstringDe;
	}

	public String getValueHtmlstringEs() {
		return valueHtmlstringEs;
	}

	public void setValueHtmlstringEs(String valueHtmlstringEs) {
		this.valueHtmlstringEs = valueHtmlstringEs;
	}

	public String getValueHtmlstringIt() {
		return valueHtmlstringIt;
	}

	public void setValueHtmlstringIt(String valueHtmlstringIt) {
		this.valueHtmlstringIt = valueHtmlstringIt;
	}

	// Fulfils the CriteriaValues contract by wrapping the integer in a new STUsers from that id
	// and linking it as the owner, so the join writes that id to user_id.
	@Override
	public void setCriterableId(Integer criterableId) {
		setUserId(new STUsers(criterableId));
	}

}
