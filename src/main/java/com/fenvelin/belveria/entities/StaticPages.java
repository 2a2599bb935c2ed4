/*
 * Persistence entity for a content page with a title, content and modification date, identified by
 * an alias plus a language through the embedded StaticPagesPK. Rows are kept in Hibernate's
 * second-level cache with read-write concurrency. Lookups go through the alias-and-lang named
 * query.
 */
package com.fenvelin.belveria.entities;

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

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@JsonIgnoreProperties(ignoreUnknown = true)
@Entity
@Table(name = "static_pages")
@NamedQueries({
        // findByAliasAndLang matches both halves of the embedded key, so at most one page comes
        // back per alias and language.
        @NamedQuery(name = "StaticPages.findAll", query = "SELECT s FROM StaticPages s"),
        @NamedQuery(name = "StaticPages.findByAliasAndLang", query = "SELECT s FROM StaticPages s WHERE s.staticPagesPK.alias = :alias AND s.staticPagesPK.lang = :lang")
})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@XmlRootElement
public class StaticPages implements Serializable {

    @Column(name = "content")
    private String content;
    @Column(name = "date_modif")
    @Temporal(TemporalType.TIMESTAMP)
    private Date modifDate;
    @Column(name = "title")
    private String title;
    @EmbeddedId
    private StaticPagesPK staticPagesPK;

    public StaticPages() {
    }

    public StaticPages(StaticPagesPK staticPagesPK) {
        this.staticPagesPK = staticPagesPK;
    }

    // Builds the embedded key in place, so getAlias, setAlias and getLang work right away.
    public StaticPages(String alias, String lang) {
        this.staticPagesPK = new StaticPagesPK(alias, lang);
    }

    public StaticPagesPK getStaticPagesPK() {
        return staticPagesPK;
    }

    public void setStaticPagesPK(StaticPagesPK staticPagesPK) {
        this.staticPagesPK = staticPagesPK;
    }

    // Reads through to the embedded key. The no-arg constructor leaves staticPagesPK null, so it
    // must be set before this method, setAlias or getLang is called.
    public String getAlias() {
        return staticPagesPK.getAlias();
    }

    // Changes the alias inside the key object itself, which is the entity's identity.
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
