/*
 * Carries a connection's OAuth client settings as three plain mutable strings; nothing is
 * validated, and a field never set stays null.
 */
package com.renritor.model.auth;

/**
 * OAuth client credentials of a connection.
 */
public class DBAOAuthCredentials {

    private String clientId;
    private String clientSecret;
    /**
     * The tests set a space-separated value, "openid profile", and expect it in the authorization
     * URL form-encoded as "openid+profile".
     */
    private String scope;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }
}
