// Stand-in for the Flutter engine's method channel and the Dart side behind it, with its method call
// and the message channel's reply type, which cannot be had here. Calls sent to the Dart side are
// kept in `sent`; the Dart side's calls reach the handler through `invoke`.
package io.flutter.plugin.common

/** A method channel under its name. */
class MethodChannel(val name: String) {
    /** What was sent to the Dart side, oldest first: method and arguments. */
    val sent = mutableListOf<Pair<String, Any?>>()
    var handler: MethodCallHandler? = null
        private set

    /** Sends a call to the Dart side. */
    fun invokeMethod(method: String, arguments: Any?, callback: Result?) {
        // The callback is never called here, unlike Flutter, where it receives the Dart side's
        // answer.
        sent.add(method to arguments)
    }

    /** Sets the handler that the Dart side's calls reach; null clears it. */
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        this.handler = handler
    }

    /** The Dart side calls a method on this channel and gets its answer. */
    fun invoke(method: String, arguments: Any? = null): Answer =
        Answer().also { handler?.onMethodCall(MethodCall(method, arguments), it) }

    interface Result {
        fun success(value: Any?)
        fun notImplemented()
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /** The answer the Dart side gets: how many times it was answered, and with what. */
    class Answer : Result {
        var answers = 0
        var value: Any? = null
        var implemented = true

        override fun success(value: Any?) {
            answers++; this.value = value
        }

        override fun notImplemented() {
            answers++; implemented = false
        }
    }
}

/** A method call: its method name, and argument(key) one argument of a map of arguments. */
class MethodCall(@JvmField val method: String, val arguments: Any?) {
    /**
     * Arguments other than a map give null here, whereas Flutter's MethodCall also reads a
     * JSONObject.
     */
    fun argument(key: String): Any? = (arguments as? Map<*, *>)?.get(key)
}

/** A message channel: only the reply type is used here. */
class BasicMessageChannel {
    interface Reply<T> {
        fun reply(reply: T?)
    }
}
