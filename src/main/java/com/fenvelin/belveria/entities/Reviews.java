/*
 * Persistence entity for a review or rating left by a user on a poi or a trail, optionally as a
 * reply to another review through responseTo. Named queries look reviews up by user, by user plus
 * poi or trail id, and by single columns. Moderation data sits in hiddenDate and hiddenBy: once
 * hiddenDate is set, getComment stops returning the text while the column keeps it. getDummy
 * builds a filler instance, and the nested interfaces are Jackson view markers.
 */
package com.fenvelin.belveria.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonView;
import com.fenvelin.libs.sityapi.DummyData;
import com.fenvelin.libs.sityapi.Identifiable;

import java.io.Serializable;
import java.util.Collection;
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
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

@JsonIgnoreProperties(ignoreUnknown = true)
@Entity
@Table(name = "reviews")
@NamedQueries({
        // findByIdUser compares the whole idUser entity, so it takes an STUsers parameter. The two
        // queries that pair a user with a poi or a trail compare userId and the related id, so
        // they take plain id values.
        @NamedQuery(name = "Reviews.findAll", query = "SELECT r FROM Reviews r"),
        @NamedQuery(name = "Reviews.findById", query = "SELECT r FROM Reviews r WHERE r.id = :id"),
        @NamedQuery(name = "Reviews.findByIdUser", query = "SELECT r FROM Reviews r WHERE r.idUser = :idUser"),
        @NamedQuery(name = "Reviews.findByIdUserAndIdPoi", query = "SELECT r FROM Reviews r WHERE r.idUser.userId = :idUser AND r.idPoi.id= :idPoi"),
        @NamedQuery(name = "Reviews.findByIdUserAndIdTrail", query = "SELECT r FROM Reviews r WHERE r.idUser.userId = :idUser AND r.idTrail.id= :idTrail"),
        @NamedQuery(name = "Reviews.findByDateVote", query = "SELECT r FROM Reviews r WHERE r.dateVote = :dateVote"),
        @NamedQuery(name = "Reviews.findByNote", query = "SELECT r FROM Reviews r WHERE r.note = :note"),
        @NamedQuery(name = "Reviews.findByComment", query = "SELECT r FROM Reviews r WHERE r.comment = :comment"),
        @NamedQuery(name = "Reviews.findByLang", query = "SELECT r FROM Reviews r WHERE r.lang = :lang")})
@XmlRootElement
public class Reviews implements Serializable, Identifiable {
    private static final long serialVersionUID = 1L;
    @Column(name = "comment")
    private String comment;
    @Column(name = "completion")
    private Double completion;
    // data1 is skipped by JSON in both directions but is still persisted.
    @JsonIgnore
    @Column(name = "data1")
    private String data1;
    @Column(name = "data_hash")
    private String dataHash;
    @Column(name = "date_vote")
    @Temporal(TemporalType.TIMESTAMP)
    private Date dateVote;
    // hiddenBy and idUser both reference user_id of the users table, through the columns hidden_by
    // and id_user.
    @JoinColumn(name = "hidden_by", referencedColumnName = "user_id")
    @ManyToOne
    private STUsers hiddenBy;
    @Column(name = "hidden_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date hiddenDate;
    // When a Jackson view is active, idPoi and idTrail are written only if that view is Standard
    // or a subtype of it.
    @JsonView(Reviews.Standard.class)
    @JoinColumn(name = "id_poi", referencedColumnName = "id")
    @ManyToOne
    private Pois idPoi;
    @JsonView(Reviews.Standard.class)
    @JoinColumn(name = "id_trail", referencedColumnName = "id")
    @ManyToOne
    private Trails idTrail;
    @JoinColumn(name = "id_user", referencedColumnName = "user_id")
    @ManyToOne
    private STUsers idUser;
    @Column(name = "lang")
    private String lang;
    @Column(name = "modif_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date modifDate;
    @Column(name = "note")
    private Integer note;
    // responseTo joins on the id of this same table, so replies form a tree of reviews.
    @JoinColumn(name = "response_to", referencedColumnName = "id")
    @ManyToOne
    private Reviews responseTo;
    // Replies to this review, on the inverse side of responseTo. The reply rows own the link, so
    // changing only this collection stores nothing. The collection is kept out of JSON.
    @JsonIgnore
    @OneToMany(mappedBy = "responseTo")
    private Collection<Reviews> reviewsCollection;
    @Column(name = "source")
    private String source;
    // The id is assigned by the Hibernate generator registered as UseIdOrGenerateGenerator, which
    // receives the sequence seq_reviews as its parameter.
    @Basic(optional = false)
    @Id
    @GeneratedValue(generator = "UseIdOrGenerateGenerator", strategy = GenerationType.SEQUENCE)
    @GenericGenerator(name = "UseIdOrGenerateGenerator", strategy = "com.fenvelin.belveria.persistence.UseIdOrGenerateGenerator", parameters = {@Parameter(name = "sequence", value = "seq_reviews")})
    @Column(name = "id")
    private Integer id;

    public Reviews() {
    }

    public Reviews(Integer id) {
        this.id = id;
    }

    @Override
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Date getDateVote() {
        return dateVote;
    }

    public void setDateVote(Date dateVote) {
        this.dateVote = dateVote;
    }

    public Integer getNote() {
        return note;
    }

    public void setNote(Integer note) {
        this.note = note;
    }

    // Hidden reviews yield null here, and therefore in JSON output too, since serialization goes
    // through the getter. setComment and the stored column are unaffected.
    public String getComment() {
        if (getHiddenDate() == null) {
            return comment;
        }
        return null;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public Trails getIdTrail() {
        return idTrail;
    }

    public void setIdTrail(Trails idTrail) {
        this.idTrail = idTrail;
    }

    @XmlTransient
    public Collection<Reviews> getReviewsCollection() {
        return reviewsCollection;
    }

    public void setReviewsCollection(Collection<Reviews> reviewsCollection) {
        this.reviewsCollection = reviewsCollection;
    }

    public Reviews getResponseTo() {
        return responseTo;
    }

    public void setResponseTo(Reviews responseTo) {
        this.responseTo = responseTo;
    }

    public Pois getIdPoi() {
        return idPoi;
    }

    public void setIdPoi(Pois idPoi) {
        this.idPoi = idPoi;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Hashes on the id alone and gives 0 while it is null, so the hash changes once an unsaved
        // review receives its generated id.
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof Reviews)) {
            return false;
        }
        Reviews other = (Reviews) object;
        // Null ids match only each other: two unsaved reviews compare equal, a null id and a set
        // id differ, and two set ids compare by value.
        return (this.id != null || other.id == null) && (this.id == null || this.id.equals(other.id));
    }

    @Override
    public String toString() {
        return "com.fenvelin.sitytrail.trails.entities.Reviews[ id=" + id + " ]";
    }

    public Date getHiddenDate() {
        return hiddenDate;
    }

    public void setHiddenDate(Date hiddenDate) {
        this.hiddenDate = hiddenDate;
    }

    public Date getModifDate() {
        return modifDate;
    }

    public void setModifDate(Date modifDate) {
        this.modifDate = modifDate;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getData1() {
        return data1;
    }

    public void setData1(String data1) {
        this.data1 = data1;
    }

    public Double getCompletion() {
        return completion;
    }

    public void setCompletion(Double completion) {
        this.completion = completion;
    }

    public String getDataHash() {
        return dataHash;
    }

    public void setDataHash(String dataHash) {
        this.dataHash = dataHash;
    }

    public STUsers getIdUser() {
        return idUser;
    }

    public void setIdUser(STUsers idUser) {
        this.idUser = idUser;
    }

    public STUsers getHiddenBy() {
        return hiddenBy;
    }

    public void setHiddenBy(STUsers hiddenBy) {
        this.hiddenBy = hiddenBy;
    }

    // Sets filler values: empty strings for comment, lang and source, and DummyData.DUMMY_INTEGER
    // as the note. The id, dates, users and relations stay null.
    public static Reviews getDummy() {
        Reviews review = new Reviews();
        review.setComment("");
        review.setNote(DummyData.DUMMY_INTEGER);
        review.setLang("");
        review.setSource("");
        return review;
    }

    public interface WithoutRelatedDataInfo {}
    // Because this view extends both Trails.Limited and Pois.Limited, serializing with it also
    // includes the Trails and Pois properties tagged with those views.
    public interface Standard extends Trails.Limited, Pois.Limited {}
}
