// Stand-in for the Flutter engine's method channel and the Dart side behind it, which cannot be had
// here. Calls sent to the Dart side are kept in `sent`; the Dart side's calls reach the handler
// through `invoke`.
package A3

/** A method channel under its name. */
class u_2(val name: String) {
    /** What was sent to the Dart side, oldest first: method and arguments. */
    val sent = mutableListOf<Pair<String, Any?>>()
    var handler: s_2? = null
        private set

    /** Sends a call to the Dart side. */
    fun a(method: String, arguments: Any?, callback: t?) {
        sent.add(method to arguments)
    }

    /** Sets the handler that the Dart side's calls reach; null clears it. */
    fun b(handler: s_2?) {
        this.handler = handler
    }

    /** The Dart side calls a method on this channel and gets its answer. */
    fun invoke(method: String, arguments: Any? = null): Answer =
        Answer().also { handler?.onMethodCall(q_2(method, arguments), it) }
}

/** A method call: `a` its name; a(key) one argument of a map of arguments. */
class q_2(@JvmField val a: String, val arguments: Any?) {
    fun a(key: String): Any? = (arguments as? Map<*, *>)?.get(key)
}

interface t

interface r_2 : t {
    fun success(value: Any?)
    fun notImplemented()
}

interface s_2 {
    fun onMethodCall(call: q_2, result: t)
}

interface d_2 {
    fun m(reply: Any?)
}

/** The answer the Dart side gets: how many times it was answered, and with what. */
class Answer : r_2 {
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
