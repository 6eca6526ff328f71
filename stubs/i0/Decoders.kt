// Stand-in for the media library's decoder selection, which cannot be had here.
package i0

import S.q_2

/** Scores a candidate. */
interface A_2 {
    fun a(item: Any?): Int
}

/** A decoder candidate, handed in by the caller: `b` its MIME name; c(format, secure) whether it accepts the format. */
abstract class m(@JvmField val b: String) {
    abstract fun c(format: q_2, secure: Boolean): Boolean
}

object B_2 {
    /** The other MIME type whose decoders can also play this format, or null. */
    fun b(format: q_2): String? = when (format.m) {
        "audio/eac3-joc" -> "audio/eac3"
        else -> null
    }
}
