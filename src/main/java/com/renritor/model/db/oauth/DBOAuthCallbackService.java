package com.renritor.model.db.oauth;

/**
 * The OAuth callback service that a workspace offers.
 */
public interface DBOAuthCallbackService {

    String getRedirectUri();
}
