/*
 * Represents one VoIP call inside the Android Telecom framework and reports its lifecycle as named
 * events. The constructor sets the starting state from the call direction. Telecom then drives the
 * callbacks, each of which updates the connection state and sends an event through EventLogger;
 * audio route changes are sent with a one-entry map.
 */
package app.call.notify;

import kotlin.Pair;

import kotlin.collections.MapsKt;

import compat.ConnectionTracker;

import events.EventLogger;

import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.DisconnectCause;

public final class TelecomConnection extends Connection {
    public TelecomConnection(boolean isIncoming) {
        ConnectionTracker.register(this);
        setAudioModeIsVoip(true);
        if (isIncoming) {
            setRinging();
        } else {
            setDialing();
        }
    }

    @Override // android.telecom.Connection
    public final void onAnswer() {
        setActive();
        EventLogger.sendEvent("onTelecomAnswer", null);
    }

    @Override // android.telecom.Connection
    public final void onReject() {
        // The disconnect cause is set before destroy releases the connection, and the event goes
        // out last, once Telecom already sees the call as ended.
        setDisconnected(new DisconnectCause(DisconnectCause.REJECTED));
        destroy();
        EventLogger.sendEvent("onTelecomReject", null);
    }

    @Override // android.telecom.Connection
    public final void onDisconnect() {
        setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
        destroy();
        EventLogger.sendEvent("onTelecomDisconnect", null);
    }

    @Override // android.telecom.Connection
    public final void onShowIncomingCallUi() {
        EventLogger.sendEvent("onShowIncomingCallUi", null);
    }

    @Override // android.telecom.Connection
    public final void onCallAudioStateChanged(CallAudioState state) {
        super.onCallAudioStateChanged(state);
        // super still runs for a null state, but no route event is sent.
        if (state == null) {
            return;
        }
        int route = state.getRoute();
        // 2 = bluetooth, 4 = wired headset, 8 = speaker, anything else = earpiece
        String routeName = route != CallAudioState.ROUTE_BLUETOOTH ? route != CallAudioState.ROUTE_WIRED_HEADSET ? route != CallAudioState.ROUTE_SPEAKER ? "earpiece" : "speaker" : "wired" : "bluetooth";
        EventLogger.sendEvent("onTelecomAudioRouteChanged", MapsKt.mapOf(new Pair<>("route", routeName)));
    }
}
