/*
 * A JPA entity mapped to the table sso_users, which can also be bound to JSON and XML, with
 * unknown JSON properties skipped. Its key is the user_id column, held in the field idUser.
 * Identity rests on that key alone. The settings use wrapper types, so each one can be null when
 * it was never set.
 */
package com.fenvelin.ssoclient.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Date;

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
 * An SSO account (sso_users): login, roles, register date and the mail settings. Filled from
 * the SSO answers (USER, USER_DATA).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Entity
@Table(name = "sso_users")
@XmlRootElement
@NamedQueries({
    // JPQL uses the field name idUser, not the column name user_id.
    @NamedQuery(name = "Users.findAll", query = "SELECT x FROM Users x"),
    @NamedQuery(name = "Users.findByIdUser", query = "SELECT x FROM Users x WHERE x.idUser = :idUser")})
public class Users implements Serializable {
    private static final long serialVersionUID = 1L;
    // The required primary key in column user_id, with no generation strategy declared.
    @Basic(optional = false)
    @Column(name = "user_id")
    @Id
    private Integer idUser;
    @Column(name = "login")
    private String login;
    // Lob maps the roles to a large-object column; they are kept as one string with no parsing
    // here.
    @Column(name = "roles")
    @Lob
    private String roles;
    // Kept as a string with no date conversion, so its format is whatever was stored.
    @Column(name = "register_date")
    private String registerDate;
    // Boolean wrapper, so null means the setting was never given, as opposed to false.
    @Column(name = "mail_notification")
    private Boolean mailNotification;
    // An Integer rather than a Boolean; it can be null when never given.
    @Column(name = "mail_partners")
    private Integer mailPartners;
    @Column(name = "newsletter")
    private Boolean newsletter;

    // A no-argument constructor, used by JPA and by the JSON and XML binders.
    public Users() {
    }

    // Sets only the key; every other field stays null.
    public Users(Integer idUser) {
        this.idUser = idUser;
    }

    public Integer getIdUser() {
        return idUser;
    }

    public void setIdUser(Integer idUser) {
        this.idUser = idUser;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getRoles() {
        return roles;
    }

    public void setRoles(String roles) {
        this.roles = roles;
    }

    public String getRegisterDate() {
        return registerDate;
    }

    public void setRegisterDate(String registerDate) {
        this.registerDate = registerDate;
    }

    public Boolean getMailNotification() {
        return mailNotification;
    }

    public void setMailNotification(Boolean mailNotification) {
        this.mailNotification = mailNotification;
    }

    public Integer getMailPartners() {
        return mailPartners;
    }

    public void setMailPartners(Integer mailPartners) {
        this.mailPartners = mailPartners;
    }

    public Boolean getNewsletter() {
        return newsletter;
    }

    public void setNewsletter(Boolean newsletter) {
        this.newsletter = newsletter;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Uses idUser alone so it agrees with equals; a null key hashes to 0.
        hash += (idUser != null ? idUser.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof Users)) {
            return false;
        }
        Users other = (Users) object;
        // Returns false only when exactly one idUser is null or the two differ; login, roles and
        // settings are never compared.
        if ((this.idUser == null && other.idUser != null) || (this.idUser != null && !this.idUser.equals(other.idUser))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Shows only a class label and idUser.
        return "com.fenvelin.sso.entities.Users[ idUser=" + idUser + " ]";
    }
}
