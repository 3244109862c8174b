/*
 * Runs the model end to end against a local mock OAuth2 server, with minimal project, workspace
 * and session implementations in place of the host's, and prints the token of two successive
 * connections. The first connection goes through the browser flow: BrowserSession requests the
 * authorization URL itself, reads the code and state from the redirect's Location header, and
 * completes the future stored in the session under the state's attribute name. Its public helpers
 * are also what the tests build their data sources, workspaces, sessions and model from.
 */
package com.renritor.example;

import com.renritor.db.oauth.DBOAuthAuthModel;
import com.renritor.model.auth.DBAOAuthCredentials;
import com.renritor.model.auth.OAuthOpenUrlActionHandler;
import com.renritor.model.db.oauth.DBOAuthCallbackService;
import com.renritor.model.db.oauth.DBOAuthUtils;
import no.nav.security.mock.oauth2.MockOAuth2Server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.app.DBPWorkspace;
import org.jkiss.dbeaver.model.auth.SMSessionPersistent;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.oauth.OAuthTokens;

/**
 * Plays the host platform around the model and connects twice through one configuration.
 */
public class OAuthExample {

    public static void main(String[] args) throws Exception {
        var server = new MockOAuth2Server();
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        try {
            var credentials = new DBAOAuthCredentials();
            credentials.setClientId(args.length > 0 ? args[0] : "example-client");
            credentials.setScope(args.length > 1 ? args[1] : "openid");
            var session = new BrowserSession();
            var dataSource = dataSource("Example project", new CallbackWorkspace(), session);
            var configuration = new DBPConnectionConfiguration();
            var model = new TokenPropertyModel(server);
            // Both connections share one configuration, so the second finds the tokens the first
            // cached in its runtime attributes and the browser count stays at 1.
            for (int connection = 1; connection <= 2; connection++) {
                var properties = (Properties) model.initAuthentication(
                    new DBRProgressMonitor() { }, dataSource, credentials, configuration, new Properties());
                var token = properties.getProperty("token");
                // Only the first and last 12 characters of the token are printed, with the browser
                // count so far.
                System.out.printf("Connection %d: token=%s...%s, browser asked %d time(s)%n",
                    connection, token.substring(0, 12), token.substring(token.length() - 12), session.opened);
            }
        } finally {
            server.shutdown();
        }
    }

    /** A data source whose project is open in the given session. */
    public static DBPDataSource dataSource(String projectName, DBPWorkspace workspace, Object session) {
        // The anonymous project returns the captured name, workspace and session;
        // SMAuthUtils.findSessionPersistent accepts the session only when it is an
        // SMSessionPersistent.
        var project = new DBPProject() {
            public String getDisplayName() {
                return projectName;
            }

            public DBPWorkspace getWorkspace() {
                return workspace;
            }

            public Object getWorkspaceSession() {
                return session;
            }
        };
        // Nested lambdas: the data source's single method returns a container, whose single method
        // returns the project.
        return () -> () -> project;
    }

    /**
     * Being both the workspace and its callback service lets an instance check on the workspace
     * find the service.
     */
    public static class CallbackWorkspace implements DBPWorkspace, DBOAuthCallbackService {
        public String getRedirectUri() {
            return "http://127.0.0.1/oauth/callback";
        }
    }

    /** The user's browser and the host's callback endpoint: hands the code to the pending future. */
    public static class BrowserSession extends SMSessionPersistent implements OAuthOpenUrlActionHandler {
        /**
         * Call count, which the tests use to tell whether the browser flow ran and how often.
         */
        public int opened;
        public String lastUrl;
        public String lastActionId;

        @SuppressWarnings("unchecked")
        public void handleAction(String url, String actionId) throws IOException {
            opened++;
            lastUrl = url;
            lastActionId = actionId;
            try {
                // HttpClient does not follow redirects by default, so this response is the
                // authorization endpoint's redirect, whose Location carries the code and the
                // state.
                var response = HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.discarding());
                var query = new HashMap<String, String>();
                // Splitting with a limit of 2 keeps any '=' inside a value; only values are
                // URL-decoded.
                for (var pair : URI.create(response.headers().firstValue("Location").orElseThrow()).getRawQuery().split("&")) {
                    var parts = pair.split("=", 2);
                    query.put(parts[0], URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
                }
                // Removing rather than reading the attribute completes each pending future at most
                // once and leaves no entry in the session.
                var future = (CompletableFuture<String>) removeAttribute(DBOAuthUtils.getStateAttributeName(query.get("state")));
                future.complete(query.get("code"));
            } catch (InterruptedException e) {
                // Interruption is rewrapped as IOException, the only checked exception
                // handleAction declares.
                throw new IOException(e);
            }
        }
    }

    /** The caller's model: the server's endpoints, and the access token as "token". */
    public static class TokenPropertyModel extends DBOAuthAuthModel<DBAOAuthCredentials> {
        private final MockOAuth2Server server;

        public TokenPropertyModel(MockOAuth2Server server) {
            this.server = server;
        }

        protected Properties setConnectionProperties(
            DBPConnectionConfiguration configuration, DBAOAuthCredentials credentials, Properties connProperties, OAuthTokens tokens
        ) {
            // Stores the access token under "token", the key that the tests and main read back.
            connProperties.setProperty("token", tokens.accessToken());
            return connProperties;
        }

        protected String getAuthUrl(DBPConnectionConfiguration configuration, DBAOAuthCredentials credentials) {
            // Both endpoints belong to the mock server's "default" issuer and carry its randomly
            // chosen port.
            return server.authorizationEndpointUrl("default").toString();
        }

        protected String getTokenUrl(DBPConnectionConfiguration configuration, DBAOAuthCredentials credentials) {
            return server.tokenEndpointUrl("default").toString();
        }
    }
}
