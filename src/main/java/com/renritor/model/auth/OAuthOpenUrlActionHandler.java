package com.renritor.model.auth;

import java.io.IOException;

/**
 * Offered by a session to have the user's browser open a URL; the action id names the pending authorization.
 */
public interface OAuthOpenUrlActionHandler {

    void handleAction(String url, String actionId) throws IOException;
}
