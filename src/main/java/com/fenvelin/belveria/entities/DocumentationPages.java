/*
 * JPA entity over the wiki table, holding documentation pages with a string key, content,
 * metadata, modification timestamp, language and enabled/root flags. Content, language and the
 * flags have getters only in this class. The flag getters turn null columns into defaults, enabled
 * to true and root to false. The single named query finds the root pages of one language.
 */
package com.fenvelin.belveria.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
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
@Table(name = "wiki")
@NamedQueries({
	// Can return more than one row if a language has several root pages. Rows whose root column is
	// null are not matched.
	@NamedQuery(name="findByLangAndRoot", query="SELECT w FROM DocumentationPages w WHERE w.root = true AND w.lang = :lang"),
})
@XmlRootElement
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class DocumentationPages implements Serializable {

    @Column(name = "content")
    private String content;
    @Column(name = "enabled")
    private Boolean enabled;
    // The string key has no generator, so the caller must set it before persisting.
    @Basic(optional = false)
    @Column(name = "id")
    @Id
    private String id;
    @Column(name = "metadata")
    private String metadata;
    @Column(name = "modifdate")
    @Temporal(TemporalType.TIMESTAMP)
    private Date modifDate;
    @Column(name = "root")
    private Boolean root;
    @Column(name = "lang")
    private String lang;

  
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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
    
    // A page whose enabled column is null counts as enabled.
    public boolean isEnabled() {
        if(enabled == null)
            return true;
		return enabled;
	}
    
    // A null root column counts as not root, which agrees with the named query skipping such rows.
    public boolean isRoot() {
    	if(root == null)
    		return false;
		return root;
	}

	public String getLang() {
		return lang;
	}
	
	public String getMetadata() {
		return metadata;
	}

	public void setMetadata(String metadata) {
		this.metadata = metadata;
	}
    
    
}
