/*
 * Embeddable composite key pairing a page alias with a language code; both columns are required
 * and together identify a row. Equality compares both parts, and the hash is the sum of their
 * hashes.
 */
package com.fenvelin.belveria.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Composite key of a static page: one row per alias and language.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Embeddable
public class StaticPagesPK implements Serializable {
    private static final long serialVersionUID = 1L;
    @Basic(optional = false)
    @Column(name = "alias")
    private String alias;
    @Basic(optional = false)
    @Column(name = "lang")
    private String lang;

    public StaticPagesPK() {
    }

    public StaticPagesPK(String alias, String lang) {
        this.alias = alias;
        this.lang = lang;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    @Override
    public int hashCode() {
        // Summing ignores order: alias "a" with lang "b" and alias "b" with lang "a" both hash to
        // 97 + 98 = 195, though equals still tells them apart; a null part adds 0.
        int hash = 0;
        hash += (alias != null ? alias.hashCode() : 0);
        hash += (lang != null ? lang.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof StaticPagesPK)) {
            return false;
        }
        StaticPagesPK other = (StaticPagesPK) object;
        // Both parts must match, with null matching only null; for example (home, fr) differs from
        // (home, en).
        if ((this.alias == null && other.alias != null) || (this.alias != null && !this.alias.equals(other.alias))) {
            return false;
        }
        if ((this.lang == null && other.lang != null) || (this.lang != null && !this.lang.equals(other.lang))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.fenvelin.belveria.entities.StaticPagesPK[ alias=" + alias + ", lang=" + lang + " ]";
    }
}
