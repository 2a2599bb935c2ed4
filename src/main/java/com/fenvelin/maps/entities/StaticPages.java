/*
 * JPA entity for maps_static_pages rows holding a title, content and modification timestamp. Rows
 * are keyed by an embedded StaticPagesPK made of an alias and a language. The alias and language
 * accessors delegate to that key object, and findByAliasAndLang looks up one page by both key
 * parts.
 */
package com.fenvelin.maps.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@Entity
@Table(name = "maps_static_pages")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "StaticPages.findAll", query = "SELECT s FROM StaticPages s"),
    @NamedQuery(name = "StaticPages.findByAliasAndLang", query = "SELECT s FROM StaticPages s WHERE s.staticPagesPK.alias = :alias AND s.staticPagesPK.lang = :lang")
})
public class StaticPages implements Serializable {

    // Must be non-null before getAlias, setAlias or getLang is called. The no-argument constructor
    // leaves it null, so those calls throw NullPointerException until setStaticPagesPK or another
    // constructor supplies a key.
    @EmbeddedId
    private StaticPagesPK staticPagesPK;
    @Column(name = "title")
    private String title;
    @Column(name = "content")
    private String content;
    // TemporalType.TIMESTAMP stores both date and time, not just the date.
    @Column(name = "date_modif")
    @Temporal(TemporalType.TIMESTAMP)
    private Date modifDate;

    public StaticPages() {
    }

    public StaticPages(StaticPagesPK staticPagesPK) {
        this.staticPagesPK = staticPagesPK;
    }

    public StaticPages(String alias, String lang) {
        this.staticPagesPK = new StaticPagesPK(alias, lang);
    }

    public StaticPagesPK getStaticPagesPK() {
        return staticPagesPK;
    }

    public void setStaticPagesPK(StaticPagesPK staticPagesPK) {
        this.staticPagesPK = staticPagesPK;
    }

    public String getAlias() {
        return staticPagesPK.getAlias();
    }

    // Changes the alias inside the existing key object rather than replacing the object, so
    // anything holding the same StaticPagesPK sees the change.
    public void setAlias(String alias) {
        staticPagesPK.setAlias(alias);
    }
    
    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public Date getModifDate() {
        return modifDate;
    }

    public void setModifDate(Date modifDate) {
        this.modifDate = modifDate;
    }

    public String getLang() {
        return staticPagesPK.getLang();
    }
    
}
