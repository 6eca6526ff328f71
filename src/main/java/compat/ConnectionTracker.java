/*
 * Writes each registered connection over WaslConnectionService.activeConnection, so the most
 * recent registration, null included, becomes the live one.
 */
package compat;

import app.call.notify.TelecomConnection;

import com.braleria.call.WaslConnectionService;

/** Keeps the newest connection as the live one that CallMethodHandler reaches. */
public final class ConnectionTracker {
    private ConnectionTracker() {
    }

    public static void register(TelecomConnection connection) {
        WaslConnectionService.activeConnection = connection;
    }
}
