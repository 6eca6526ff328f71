// Stand-in for three parts of the media library that its served build (androidx.media3) keeps private
// or protected: MediaCodecUtil's score-provider interface, a decoder's MediaCodecInfo with its
// profile-and-level check, and BinarySearchSeeker's timestamp-converter interface.
package media

import androidx.media3.common.Format

/** Scores an item. */
interface ScoreProvider {
    /**
     * MediaCodecUtil's ScoreProvider is generic in its item type; this one takes any object.
     */
    fun getScore(item: Any?): Int
}

/** A decoder, handed in by the caller: its MIME type, and whether it supports the format's profile and level. */
abstract class MediaCodecInfo(@JvmField val mimeType: String) {
    abstract fun isCodecProfileAndLevelSupported(format: Format, checkPerformanceCapabilities: Boolean): Boolean
}

/** Converts a time in microseconds to the target of a seek. */
interface SeekTimestampConverter {
    fun timeUsToTargetTime(timeUs: Long): Long
}
