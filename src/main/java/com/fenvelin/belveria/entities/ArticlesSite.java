/*
 * JPA entity for one row of the articles_site table, also exposed as an XML root element, holding
 * an article's language, title, texts, dates, publication state, tags and owning community. Named
 * queries look rows up by nearly every column. The publication state is an Integer meant to hold
 * one of three constants, and setPublished records the publication date the first time PUBLISHED
 * is set. Equality and hashing depend only on id, so both behave differently before and after an
 * id is assigned.
 */
package com.fenvelin.belveria.entities;

import com.fenvelin.libs.sityapi.Identifiable;
import com.fenvelin.libs.util.StringUtils;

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
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

@Entity
@Table(name = "articles_site")
@NamedQueries({
    // All queries except findAll filter on their column. findByMainTag uses LIKE, so callers can
    // pass a pattern with % wildcards rather than an exact tag. findByLangArticleAndOldId requires
    // both values to match.
    @NamedQuery(name = "ArticlesSite.findAll", query = "SELECT a FROM ArticlesSite a"),
    @NamedQuery(name = "ArticlesSite.findById", query = "SELECT a FROM ArticlesSite a WHERE a.id = :id"),
    @NamedQuery(name = "ArticlesSite.findByLangArticle", query = "SELECT a FROM ArticlesSite a WHERE a.langArticle = :langArticle"),
    @NamedQuery(name = "ArticlesSite.findByLangArticleAndOldId", query = "SELECT a FROM ArticlesSite a WHERE a.langArticle = :langArticle AND a.oldId = :oldId"),
    @NamedQuery(name = "ArticlesSite.findByDateCreation", query = "SELECT a FROM ArticlesSite a WHERE a.dateCreation = :dateCreation"),
    @NamedQuery(name = "ArticlesSite.findByDateLastModif", query = "SELECT a FROM ArticlesSite a WHERE a.dateLastModif = :dateLastModif"),
    @NamedQuery(name = "ArticlesSite.findByTitle", query = "SELECT a FROM ArticlesSite a WHERE a.title = :title"),
    @NamedQuery(name = "ArticlesSite.findByThumbnailUrl", query = "SELECT a FROM ArticlesSite a WHERE a.thumbnailUrl = :thumbnailUrl"),
    @NamedQuery(name = "ArticlesSite.findByIntroduction", query = "SELECT a FROM ArticlesSite a WHERE a.introduction = :introduction"),
    @NamedQuery(name = "ArticlesSite.findByContent", query = "SELECT a FROM ArticlesSite a WHERE a.content = :content"),
	@NamedQuery(name = "ArticlesSite.findByPublished", query = "SELECT a FROM ArticlesSite a WHERE a.published = :published"),
	@NamedQuery(name = "ArticlesSite.findByMainTag", query = "SELECT a FROM ArticlesSite a WHERE a.mainTag LIKE :mainTag"),
	@NamedQuery(name = "ArticlesSite.findByOldId", query = "SELECT a FROM ArticlesSite a WHERE a.oldId = :oldId")
})
@XmlRootElement
public class ArticlesSite implements Serializable, Identifiable {

    private static final long serialVersionUID = 1L;
	
	// Values for the published column; setPublished compares against PUBLISHED to decide whether
	// to stamp datePublished.
	public static final int NOT_PUBLISHED = 0;
	public static final int UNLISTED = 1;
	public static final int PUBLISHED = 2;
    // Ids come from the custom generator class named below, configured with the seq_articles_site
    // sequence.
    @Id
    @GeneratedValue(generator = "UseIdOrGenerateGenerator",
            strategy = GenerationType.SEQUENCE)
    @GenericGenerator(name = "UseIdOrGenerateGenerator",
            strategy = "com.fenvelin.belveria.persistence.UseIdOrGenerateGenerator",
            parameters = {
                @Parameter(name = "sequence", value = "seq_articles_site")
            })
	@Basic(optional = false)
    @Column(name = "id")
    private Integer id;
    // Marked non-optional, so it must be set before the entity is persisted; the two-argument
    // constructor sets it together with id.
    @Basic(optional = false)
    @Column(name = "lang_article")
    private String langArticle;
    @Column(name = "date_creation")
    @Temporal(TemporalType.TIMESTAMP)
    private Date dateCreation;
    @Column(name = "date_last_modif")
    @Temporal(TemporalType.TIMESTAMP)
    private Date dateLastModif;
    @Column(name = "title")
    private String title;
    @Column(name = "thumbnail_url")
    private String thumbnailUrl;
    @Column(name = "introduction")
    private String introduction;
    @Column(name = "content")
    private String content;
	@Column(name = "content_editor")
	private String contentEditor;
	@Column(name = "published")
    private Integer published;
	@Column(name = "date_published")
	@Temporal(TemporalType.TIMESTAMP)
	private Date datePublished;
	// Looked up together with langArticle by findByLangArticleAndOldId, or alone by findByOldId.
	@Column(name = "old_id")
	private Integer oldId;
    // Many articles can point to one Communities row through the id_community foreign key.
    @JoinColumn(name = "id_community", referencedColumnName = "id")
    @ManyToOne
    private Communities idCommunity;
	@Column(name = "visibility")
    private String visibility;
	@Column(name="headline")
	private String headline;
	// The tags column is stored as a single string alongside mainTag, which is the one searched by
	// findByMainTag.
	@Column(name = "tags")
	private String tags;
	@Column(name = "main_tag")
	private String mainTag;

    public ArticlesSite() {
    }

    // Sets only the id; every other field stays null, including the non-optional langArticle.
    public ArticlesSite(Integer id) {
        this.id = id;
    }

    public ArticlesSite(Integer id, String langArticle) {
        this.id = id;
        this.langArticle = langArticle;
    }

    @Override
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getLangArticle() {
        return langArticle;
    }

    public void setLangArticle(String langArticle) {
        this.langArticle = langArticle;
    }

    public Date getDateCreation() {
        return dateCreation;
    }

    public void setDateCreation(Date dateCreation) {
        this.dateCreation = dateCreation;
    }

    public Date getDateLastModif() {
        return dateLastModif;
    }

    public void setDateLastModif(Date dateLastModif) {
        this.dateLastModif = dateLastModif;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
	
	// Transient, so it is computed on each call and never stored; a null title yields an empty
	// string instead of calling makeSlug.
	@Transient
	public String getTitleSlug() {
		if (getTitle() != null) {
			return StringUtils.makeSlug(getTitle());
		}
		else {
			return "";
		}
	}

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

	public Integer getPublished() {
		return published;
	}

	public void setPublished(Integer published) {
		this.published = published;
		// The Integer is unboxed for this comparison, so passing null throws NullPointerException.
		// For example, setPublished(2) on an article with no datePublished stamps the current
		// time. A later setPublished(1) keeps that date, and publishing again keeps the first
		// date.
		if (published == PUBLISHED && datePublished == null) {
			setDatePublished(new Date());
		}
	}

	// Overwrites the date unconditionally, so it can replace the value stamped by setPublished or
	// clear it with null.
	public void setDatePublished(Date datePublished) {
		this.datePublished = datePublished;
	}

	public Date getDatePublished() {
		return datePublished;
	}
	
	
	public Integer getOldId() {
		return oldId;
	}

	public void setOldId(Integer oldId) {
		this.oldId = oldId;
	}

    public Communities getIdCommunity() {
        return idCommunity;
    }

    public void setIdCommunity(Communities idCommunity) {
        this.idCommunity = idCommunity;
    }

	public String getVisibility() {
		return visibility;
	}

	public void setVisibility(String visibility) {
		this.visibility = visibility;
	}

	public String getHeadline() {
		return headline;
	}

	public void setHeadline(String headline) {
		this.headline = headline;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getMainTag() {
		return mainTag;
	}

	public void setMainTag(String mainTag) {
		this.mainTag = mainTag;
	}
	 
    @Override
    public int hashCode() {
        // Derived from id alone, so an entity without an id hashes to 0. Its hash changes once an
        // id is assigned, which matters if it is already in a hash-based collection.
        int hash = 0;
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof ArticlesSite)) {
            return false;
        }
        ArticlesSite other = (ArticlesSite) object;
        // Two articles are equal when both ids are null or both ids are equal; other fields are
        // ignored. For example, two unsaved instances compare equal, while ids 5 and 5 match
        // whatever their titles.
        return !((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id)));
    }

    @Override
    public String toString() {
        // Shows only the id, so different unsaved articles print identically.
        return "com.fenvelin.belveria.entities.ArticlesSite[ id=" + id + " ]";
    }

	// Mapped to content_editor, a column separate from content; no shown code keeps the two in
	// step.
	public String getContentEditor() {
		return contentEditor;
	}

	public void setContentEditor(String contentEditor) {
		this.contentEditor = contentEditor;
	}
    
}
