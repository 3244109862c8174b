/*
 * Drives the token-caching OAuth model against a local mock OAuth2 server and checks each way
 * initAuthentication ends up with an access token: the browser code flow, reuse of cached tokens,
 * a refresh, and a fall back to the browser when the refresh token is missing or refused. The
 * configuration's "oauth_tokens" runtime attribute is the cache the tests seed and inspect, and
 * BrowserSession.opened counts browser round trips. Further tests cover the failures when the
 * session or the callback service is absent or the browser fails, and the order of the event
 * channel wait and the URL opening.
 */
package com.renritor.db.oauth;

import com.renritor.db.oauth.code.DBOAuthCodeHandler;
import com.renritor.example.OAuthExample.BrowserSession;
import com.renritor.example.OAuthExample.CallbackWorkspace;
import com.renritor.example.OAuthExample.TokenPropertyModel;
import com.renritor.model.auth.DBAOAuthCredentials;
import com.renritor.model.db.oauth.DBOAuthUtils;
import com.renritor.model.websocket.SessionEventChannelWaiter;
import no.nav.security.mock.oauth2.MockOAuth2Server;
import no.nav.security.mock.oauth2.http.OAuth2HttpRequest;
import no.nav.security.mock.oauth2.http.OAuth2HttpResponse;
import no.nav.security.mock.oauth2.http.Route;
import okhttp3.Headers;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.app.DBPWorkspace;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.utils.oauth.OAuthTokens;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.renritor.example.OAuthExample.dataSource;
import static org.junit.jupiter.api.Assertions.*;

class DBOAuthAuthModelTest {

    // The token endpoint refuses the refresh grant for one refresh token.
    private static final MockOAuth2Server server = new MockOAuth2Server(new Route() {
        // Matches only a form body holding refresh_token=refused, the value seeded in the refusal
        // test.
        public boolean match(OAuth2HttpRequest request) {
            return String.valueOf(request.getBody()).contains("refresh_token=refused");
        }

        public OAuth2HttpResponse invoke(OAuth2HttpRequest request) {
            // A 400 answer, which the form poster in OAuthUtils turns into an IOException because
            // it accepts only status 200.
            return new OAuth2HttpResponse(Headers.of(), 400, "{\"error\":\"invalid_grant\"}", null);
        }
    });
    /**
     * JUnit makes a new instance for each test method, so the cache and the browser counters start
     * empty in every test.
     */
    private final DBAOAuthCredentials credentials = new DBAOAuthCredentials();
    private final DBPConnectionConfiguration configuration = new DBPConnectionConfiguration();
    private final TokenPropertyModel model = new TokenPropertyModel(server);
    private final BrowserSession session = new BrowserSession();

    @BeforeAll
    static void startServer() throws IOException {
        // Port 0 lets the system pick a free port; the endpoint URLs are read from the server
        // afterwards, so the port never needs to be known.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @AfterAll
    static void stopServer() {
        server.shutdown();
    }

    {
        // Instance initializer, run for every test instance; no client secret is set, so it stays
        // null.
        credentials.setClientId("test-client");
        credentials.setScope("openid profile");
    }

    /**
     * Builds a data source whose project is open in the given session and workspace, passes a null
     * progress monitor, and reads back the access token that TokenPropertyModel stored under
     * "token".
     */
    private String connect(Object session, DBPWorkspace workspace) throws DBException {
        var properties = model.initAuthentication(null, dataSource("Test project", workspace, session), credentials, configuration, new Properties());
        return ((Properties) properties).getProperty("token");
    }

    private String connect() throws DBException {
        return connect(session, new CallbackWorkspace());
    }

    private OAuthTokens cached() {
        // Null until some flow stores tokens, which the failure test relies on.
        return (OAuthTokens) configuration.getRuntimeAttribute("oauth_tokens");
    }

    @Test
    void browserFlowGetsAndCachesTokens() throws Exception {
        var token = connect();
        assertTrue(token.startsWith("eyJ"), token);
        assertEquals(token, cached().accessToken());
        assertFalse(cached().refreshToken().isEmpty());
        assertEquals(1, session.opened);
        var url = session.lastUrl;
        // The redirect URI is CallbackWorkspace's, percent-encoded; the state that follows is
        // random, so only the prefix and the suffix are fixed.
        assertTrue(url.startsWith(server.authorizationEndpointUrl("default") + "?response_type=code&client_id=test-client"
            + "&redirect_uri=http%3A%2F%2F127.0.0.1%2Foauth%2Fcallback&state="), url);
        assertTrue(url.endsWith("&scope=openid+profile"), url);
        // Extracts the state value from the URL and checks that the action id handed to the
        // browser is its attribute name, "oauth.state." followed by the state.
        assertEquals(DBOAuthUtils.getStateAttributeName(url.replaceAll(".*&state=([^&]+).*", "$1")), session.lastActionId);
    }

    @Test
    void cachedValidTokensAreReused() throws Exception {
        // Two non-empty cached tokens are used as they are: no server call and no browser round
        // trip.
        configuration.setRuntimeAttribute("oauth_tokens", new OAuthTokens("cached-access", "cached-refresh"));
        assertEquals("cached-access", connect());
        assertEquals(0, session.opened);
    }

    @Test
    void invalidAccessTokenIsRefreshed() throws Exception {
        // An empty access token with a refresh token present leads to a refresh, whose new token
        // replaces the cached one while the browser stays unused.
        configuration.setRuntimeAttribute("oauth_tokens", new OAuthTokens("", "cached-refresh"));
        var token = connect();
        assertTrue(token.startsWith("eyJ"), token);
        assertEquals(token, cached().accessToken());
        assertEquals(0, session.opened);
    }

    @Test
    void missingOrRefusedRefreshFallsBackToBrowser() throws Exception {
        // An empty refresh token leads straight to the browser flow.
        configuration.setRuntimeAttribute("oauth_tokens", new OAuthTokens("", ""));
        connect();
        assertEquals(1, session.opened);
        // A refused refresh also ends in the browser flow, the second opening, and its new token
        // replaces the cached pair.
        configuration.setRuntimeAttribute("oauth_tokens", new OAuthTokens("", "refused"));
        assertEquals(connect(), cached().accessToken());
        assertEquals(2, session.opened);
    }

    @Test
    void collectedPropertiesHoldEmptyTokens() throws Exception {
        var properties = new Properties();
        // Collecting properties without connecting gives "" for the token, not null.
        model.collectConnectionProperties(null, credentials, configuration, properties, false);
        assertEquals("", properties.getProperty("token"));
    }

    @Test
    void failsWithoutSessionOrCallbackService() {
        // A null session fails, with a message that names the project.
        var noSession = assertThrows(DBException.class, () -> connect(null, new CallbackWorkspace()));
        assertTrue(noSession.getMessage().contains("Test project"), noSession.getMessage());
        // A bare workspace offers no DBOAuthCallbackService adapter, so this fails too; neither
        // case reaches the browser.
        assertThrows(DBException.class, () -> connect(session, new DBPWorkspace() { }));
        assertEquals(0, session.opened);
        // A handler built with only a state set throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> DBOAuthCodeHandler.builder().withState("state").build());
    }

    @Test
    void failedUrlOpeningLeavesNoPendingCode() {
        // Records the action id, then fails as a browser that cannot be reached would.
        var failing = new BrowserSession() {
            @Override
            public void handleAction(String url, String actionId) throws IOException {
                lastActionId = actionId;
                throw new IOException("browser is gone");
            }
        };
        assertThrows(DBException.class, () -> connect(failing, new CallbackWorkspace()));
        // The pending code registered under that action id has been removed again, and no tokens
        // were cached.
        assertNull(failing.getAttribute(failing.lastActionId));
        assertNull(cached());
    }

    @Test
    void eventChannelIsAwaitedBeforeUrlOpens() throws Exception {
        var events = new ArrayList<String>();
        // Records the order of calls: the wait for the event channel must come before the URL is
        // opened.
        class WaitingSession extends BrowserSession implements SessionEventChannelWaiter {
            public void awaitEventChannelReady() {
                events.add("ready");
            }

            @Override
            public void handleAction(String url, String actionId) throws IOException {
                events.add("open");
                super.handleAction(url, actionId);
            }
        }
        connect(new WaitingSession(), new CallbackWorkspace());
        assertEquals(List.of("ready", "open"), events);
    }
}
