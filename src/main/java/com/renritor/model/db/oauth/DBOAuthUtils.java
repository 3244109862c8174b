/*
 * Helpers for the authorization code flow, built on the workspace's DBOAuthCallbackService
 * adapter: the redirect URI comes from it, a state is made only when it exists, and each state
 * maps to a session attribute name.
 */
package com.renritor.model.db.oauth;

import java.security.SecureRandom;
import java.util.Base64;

import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.app.DBPWorkspace;

public class DBOAuthUtils {

    private static final String STATE_ATTRIBUTE_PREFIX = "oauth.state.";
    private static final SecureRandom random = new SecureRandom();

    public static String getRedirectUri(DBPWorkspace workspace) {
        var callbackService = DBUtils.getAdapter(DBOAuthCallbackService.class, workspace);
        return callbackService == null ? null : callbackService.getRedirectUri();
    }

    /**
     * A new random URL-safe state, or "" when the workspace offers no callback service.
     */
    public static String createOAuthState(DBPWorkspace workspace) {
        // With no adapter the result is "" rather than null, and no random bytes are drawn.
        if (DBUtils.getAdapter(DBOAuthCallbackService.class, workspace) == null) {
            return "";
        }
        // 32 bytes give 43 characters once padding is dropped: 30 bytes make 40, and the last 2
        // make 3.
        var bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    public static String getStateAttributeName(String state) {
        return STATE_ATTRIBUTE_PREFIX + state;
    }
}
