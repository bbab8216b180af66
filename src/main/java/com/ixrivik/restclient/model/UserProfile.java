/*
 * Holds a user's account and session details as a Domain of type UserProfile. Every value besides
 * oid and name starts null and is set only through setters, so callers must handle unset fields.
 * The flags are Boolean rather than boolean, so they can be null. The login and host values are
 * kept as raw strings, with no parsing here.
 */
package com.ixrivik.restclient.model;

public class UserProfile extends Domain {
    private String userName;

    private Boolean active;
    private Boolean hidden;

    private String loginDate;
    private String logoutDate;
    private String serverHost;
    private String clientHost;
    private String clientHostAddress;
    private String lastFailedLogin;
    private String lastFailedClientHost;
    private Boolean isAdministrator;
    /**
     * Has no access modifier, so classes in this package can read or write it directly without the
     * getter and setter.
     */
    XCCPhoneLine primaryLine;

    public UserProfile(String oid, String name) {
        super(oid, IxrivikObjectType.UserProfile, name);
    }

    public String getUserName() {
        return userName;
    }

    public Boolean getActive() {
        return active;
    }

    public Boolean getHidden() {
        return hidden;
    }

    public String getLoginDate() {
        return loginDate;
    }

    public String getLogoutDate() {
        return logoutDate;
    }

    public String getServerHost() {
        return serverHost;
    }

    public String getClientHost() {
        return clientHost;
    }

    public String getClientHostAddress() {
        return clientHostAddress;
    }

    public String getLastFailedLogin() {
        return lastFailedLogin;
    }

    public String getLastFailedClientHost() {
        return lastFailedClientHost;
    }

    public Boolean getIsAdministrator() {
        return isAdministrator;
    }

    public XCCPhoneLine getPrimaryLine() {
        return primaryLine;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public void setHidden(Boolean hidden) {
        this.hidden = hidden;
    }

    public void setLoginDate(String loginDate) {
        this.loginDate = loginDate;
    }

    public void setLogoutDate(String logoutDate) {
        this.logoutDate = logoutDate;
    }

    public void setServerHost(String serverHost) {
        this.serverHost = serverHost;
    }

    public void setClientHost(String clientHost) {
        this.clientHost = clientHost;
    }

    public void setClientHostAddress(String clientHostAddress) {
        this.clientHostAddress = clientHostAddress;
    }

    public void setLastFailedLogin(String lastFailedLogin) {
        this.lastFailedLogin = lastFailedLogin;
    }

    public void setLastFailedClientHost(String lastFailedClientHost) {
        this.lastFailedClientHost = lastFailedClientHost;
    }

    /**
     * Named setAdministrator, but it writes the isAdministrator field that getIsAdministrator
     * reads.
     */
    public void setAdministrator(Boolean administrator) {
        isAdministrator = administrator;
    }

    public void setPrimaryLine(XCCPhoneLine primaryLine) {
        this.primaryLine = primaryLine;
    }

    @Override
    public String toString() {
        // Shows only the user name, so before setUserName is called the text is User null.
        return "User " + userName;
    }
}
