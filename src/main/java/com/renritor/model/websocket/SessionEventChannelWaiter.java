package com.renritor.model.websocket;

/**
 * Offered by a session so that nothing is sent before its event channel is ready.
 */
public interface SessionEventChannelWaiter {

    void awaitEventChannelReady();
}
