/*
 * Answers Telecom's requests for new connections and holds the static state the call classes
 * share. Incoming requests get TelecomConnection(true) with the number and a caller name. Outgoing
 * ones get TelecomConnection(false) with the number only. ConnectionTracker.register and the
 * instance property write the companion's live connection, and EventLogger sends through its
 * method channel.
 */
package com.braleria.call

import io.flutter.plugin.common.MethodChannel

import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager

import app.call.notify.TelecomConnection

/** Telecom's entry to the app's calls: each request gets a TelecomConnection, which becomes the live one. */
class WaslConnectionService : ConnectionService() {

    override fun onCreateIncomingConnection(account: PhoneAccountHandle?, request: ConnectionRequest): Connection =
        TelecomConnection(true).apply {
            setAddress(request.address, TelecomManager.PRESENTATION_ALLOWED)
            // The caller name comes from the request's extras under "caller_name";
            // Bundle.getString gives null when that key is absent.
            setCallerDisplayName(request.extras.getString("caller_name"), TelecomManager.PRESENTATION_ALLOWED)
        }

    override fun onCreateOutgoingConnection(account: PhoneAccountHandle?, request: ConnectionRequest): Connection =
        TelecomConnection(false).apply { setAddress(request.address, TelecomManager.PRESENTATION_ALLOWED) }

    companion object {
        /** The live connection. */
        @JvmField
        var activeConnection: TelecomConnection? = null

        /** The live connection, under the name CallMethodHandler uses. */
        var instance: TelecomConnection?
            get() = activeConnection
            set(value) {
                activeConnection = value
            }

        @JvmField
        var methodChannel: MethodChannel? = null
    }
}
