package com.cymevo.visitor.auth;

/**
 * The user id and password stored for the cached login.
 */
public class LoginCredentials {

    String userID;
    String password;

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
