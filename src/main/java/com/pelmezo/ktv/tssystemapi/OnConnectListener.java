/*
 * Callbacks that deliver a ready API handle, then report its loss.
 */
package com.pelmezo.ktv.tssystemapi;

public interface OnConnectListener {
    public void onConnected(TSSystemApi api);

    public void onDisconnected();
}
