/*
 * A JPA entity mapped to the table sso_policies, which can also be bound to JSON and XML, with
 * unknown JSON properties skipped. Each row pairs a type and a language with the policy text. The
 * named queries list all rows or fetch one by id. equals and hashCode depend on id alone.
 */
package com.fenvelin.ssoclient.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A policy text (terms, privacy...) of a given type and language, global or of one service
 * (the POLICY of the SSO answer).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Entity
@Table(name = "sso_policies")
@XmlRootElement
@NamedQueries({
    // JPQL over the entity name; x is the alias.
    @NamedQuery(name = "SsoPolicies.findAll", query = "SELECT x FROM SsoPolicies x"),
    @NamedQuery(name = "SsoPolicies.findById", query = "SELECT x FROM SsoPolicies x WHERE x.id = :id")})
public class SsoPolicies implements Serializable {
    private static final long serialVersionUID = 1L;
    // The required primary key, with no generation strategy declared, so it is set by the caller
    // or the constructor.
    @Basic(optional = false)
    @Column(name = "id")
    @Id
    private Integer id;
    @Column(name = "type")
    private String type;
    @Column(name = "lang")
    private String lang;
    // Lob maps the text to a large-object column, so long policy texts are not bound by a default
    // string length.
    @Column(name = "content")
    @Lob
    private String content;

    public SsoPolicies() {
    }

    // Sets only the key; type, lang and content stay null.
    public SsoPolicies(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public int hashCode() {
        // Uses id alone so it agrees with equals; a null id hashes to 0.
        int hash = 0;
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof SsoPolicies)) {
            return false;
        }
        SsoPolicies other = (SsoPolicies) object;
        // Returns false only when exactly one id is null or the two ids differ; type, lang and
        // content are never compared.
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Shows only a class label and the id.
        return "com.fenvelin.sso.entities.SsoPolicies[ id=" + id + " ]";
    }
}
