// Stand-in for the media library's format and the Flutter engine's key-event response, which cannot
// be had here.
package S

/** A media format: `m` its MIME type. */
class q_2(@JvmField val m: String?)

/** The response to a key event, handed in by the engine: c(handled) passes the answer on. */
interface n_2 {
    fun c(handled: Boolean)
}
