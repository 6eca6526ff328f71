// Stand-in for the media library's stream info and time converter, which cannot be had here.
package t0

/** Converts a time in microseconds. */
interface f_2 {
    fun c(timeUs: Long): Long
}

/** Stream info: `e` the sample rate, `j` the sample count. */
class r_2(@JvmField val e: Int, @JvmField val j: Long)
