package events;

import A3.u_2;

import com.braleria.call.WaslConnectionService;

/** Sends Telecom's events to the Dart side; without a channel they are dropped. */
public final class EventLogger {
    private EventLogger() {
    }

    public static void sendEvent(String name, Object args) {
        u_2 channel = WaslConnectionService.methodChannel;
        if (channel != null) {
            channel.a(name, args, null);
        }
    }
}
