/*
 * Checks CallMethodHandler in the roles it takes for each constructor argument: scoring decoders
 * for a Format, turning a seek time into a FLAC sample index, and passing key-event replies on. It
 * also checks the platform calls that CallNotificationChannels wraps. Each case builds a fresh
 * handler, so no state carries between checks.
 */
package app.call

import android.app.NotificationManager
import android.content.Intent
import android.graphics.ColorSpace
import androidx.media3.common.Format
import androidx.media3.extractor.FlacStreamMetadata
import app.call.notify.CallNotificationChannels
import com.braleria.call.MainActivity
import io.flutter.embedding.engine.systemchannels.KeyEventChannel
import media.MediaCodecInfo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import io.flutter.embedding.android.FlutterView

@RunWith(RobolectricTestRunner::class)
class OtherRolesTest {
    /**
     * A decoder whose profile-and-level check always answers the fixed flag, so each score depends
     * only on its MIME type and that flag.
     */
    private class Candidate(mimeType: String, private val accepts: Boolean) : MediaCodecInfo(mimeType) {
        override fun isCodecProfileAndLevelSupported(format: Format, checkPerformanceCapabilities: Boolean) = accepts
    }

    @Test
    fun scoresACandidateByMimeTypeAndAcceptance() {
        val handler = CallMethodHandler(Format.Builder().setSampleMimeType("audio/eac3-joc").build())
        assertEquals(1, handler.getScore(Candidate("audio/eac3-joc", true)))
        assertEquals(1, handler.getScore(Candidate("audio/eac3", true))) // the alternative MIME type
        // A matching MIME type still scores 0 when the profile-and-level check refuses.
        assertEquals(0, handler.getScore(Candidate("audio/eac3", false)))
        // An unrelated MIME type scores 0 even when its check accepts.
        assertEquals(0, handler.getScore(Candidate("audio/mp4a-latm", true)))
    }

    @Test
    fun convertsTimeToAClampedIndex() {
        // At 44100 Hz with 100000 total samples, 500000 µs gives 0.5 s × 44100 = 22050. 10 s would
        // give 441000, which is clamped to the last index, 99999, and a negative time is clamped
        // to 0.
        val handler = CallMethodHandler(FlacStreamMetadata(4096, 4096, 0, 0, 44100, 2, 16, 100000L, ArrayList(), ArrayList()))
        assertEquals(22050L, handler.timeUsToTargetTime(500000L))
        assertEquals(99999L, handler.timeUsToTargetTime(10000000L))
        assertEquals(0L, handler.timeUsToTargetTime(-1L))
    }

    @Test
    fun passesOnWhetherAKeyEventWasHandled() {
        val got = mutableListOf<Boolean>()
        // The outer handler wraps a second one around the response handler, so each reply passes
        // through both before it reaches got.
        val handler = CallMethodHandler(CallMethodHandler(object : KeyEventChannel.EventResponseHandler {
            override fun onFrameworkResponse(isEventHandled: Boolean) { got.add(isEventHandled) }
        }))
        handler.reply(JSONObject().put("handled", true))
        // A null reply and a non-boolean "handled" value both reach the response handler as false.
        handler.reply(null)
        handler.reply(JSONObject().put("handled", "yes"))
        assertEquals(listOf(true, false, false), got)
    }

    @Test
    fun channelHelpersDoTheirPlatformCalls() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val view = FlutterView(activity)
        CallNotificationChannels.markImportantForAutofill(view)
        // 1 is View.IMPORTANT_FOR_AUTOFILL_YES.
        assertEquals(1, view.importantForAutofill)
        assertEquals(ColorSpace.get(ColorSpace.Named.SRGB), CallNotificationChannels.getSrgbColorSpace())

        val channel = CallNotificationChannels.createActiveCallChannel()
        CallNotificationChannels.resetLockscreenVisibility(channel)
        // -1 is Notification.VISIBILITY_SECRET.
        assertEquals(-1, channel.lockscreenVisibility)
        val manager = activity.getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(channel)
        // The channel is created first, so the null lookup shows that the helper deleted it by the
        // id "active_call_channel".
        CallNotificationChannels.deleteActiveCallChannel(manager)
        assertNull(manager.getNotificationChannel("active_call_channel"))

        val start = Intent(activity, com.braleria.call.CallForegroundService::class.java)
        CallNotificationChannels.startCallService(activity, start)
        assertEquals(start, shadowOf(activity).nextStartedService)
    }
}
