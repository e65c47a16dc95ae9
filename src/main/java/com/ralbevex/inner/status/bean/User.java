/*
 * Plain data holder for the logged-in user: six string fields with unchecked getters and setters,
 * all null until set. The tests expect userId to be filled from the provider column user_id and
 * the rest from columns of the same name, and getToken on the status to return this token.
 */
package com.ralbevex.inner.status.bean;

/**
 * The logged-in user, as UserCenterStatus copies it from the provider's user row.
 */
public class User {

    private String userId;
    private String userName;
    private String email;
    private String token;
    private String telephone;
    private String icon;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
