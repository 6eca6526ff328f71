// Stand-in for the media library's utilities, which cannot be had here.
package V

object x {
    /** value kept between min and max. */
    fun j(value: Long, min: Long, max: Long): Long = Math.max(min, Math.min(value, max))
}
