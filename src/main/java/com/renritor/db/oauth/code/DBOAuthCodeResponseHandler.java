package com.renritor.db.oauth.code;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.jkiss.utils.oauth.code.IOAuthCodeResponseHandler;

/**
 * Hands the authorization code from a future completed elsewhere to the base OAuth flow; no local
 * server is started, so the lifecycle methods do nothing.
 */
public class DBOAuthCodeResponseHandler implements IOAuthCodeResponseHandler {

    private final CompletableFuture<String> future;

    public DBOAuthCodeResponseHandler(CompletableFuture<String> future) {
        this.future = future;
    }

    public void initServer() throws IOException {
        // Do nothing
    }

    /**
     * The handler never completes this future itself.
     */
    public Future<String> requestCode() {
        return future;
    }

    public void addStabContext() {
        // Do nothing
    }

    public void close() throws IOException {
        // Do nothing
    }
}
