/*
 * Forwards a named event to the Dart side over WaslConnectionService's channel, which is read
 * afresh on every call.
 */
package events;

import io.flutter.plugin.common.MethodChannel;

import com.braleria.call.WaslConnectionService;

/** Sends Telecom's events to the Dart side; without a channel they are dropped. */
public final class EventLogger {
    private EventLogger() {
    }

    public static void sendEvent(String name, Object args) {
        MethodChannel channel = WaslConnectionService.methodChannel;
        if (channel != null) {
            // No reply callback is passed, so the Dart side's answer is ignored.
            channel.invokeMethod(name, args, null);
        }
    }
}
