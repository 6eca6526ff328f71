// Stand-in for the media library's format, which cannot be had here.
package S

/** A media format: `m` its MIME type. */
class q_2(@JvmField val m: String?)

