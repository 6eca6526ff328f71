// Stand-in for the Flutter engine's key-event channel, which cannot be had here: only the response
// handler type is used.
package io.flutter.embedding.engine.systemchannels

/**
 * Flutter's KeyEventChannel takes a BinaryMessenger and sends key events; this one takes nothing
 * and sends nothing.
 */
class KeyEventChannel {
    /** The response to a key event, handed in by the engine: passes the answer on. */
    interface EventResponseHandler {
        fun onFrameworkResponse(isEventHandled: Boolean)
    }
}
