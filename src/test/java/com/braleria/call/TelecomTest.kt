/*
 * Checks the Telecom path. Report calls on MainActivity's channel make WaslConnectionService
 * produce a TelecomConnection, which the tests reach through the static instance. Later channel
 * calls and Telecom's callbacks then act on that connection. Robolectric's TelecomManager shadow
 * takes Telecom's place here.
 */
package com.braleria.call

import android.content.Context
import android.net.Uri
import android.telecom.CallAudioState
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import app.call.notify.TelecomConnection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTelecomManager.CallRequestMode
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class TelecomTest {
    private val app = RuntimeEnvironment.getApplication()
    private val channel = Robolectric.buildActivity(MainActivity::class.java).setup().get().methodChannel!!
    private val telecom = shadowOf(app.getSystemService(Context.TELECOM_SERVICE) as TelecomManager)

    @Before
    fun telecomAllowsCalls() {
        // Cleared first, so live() only finds a connection that this test reported.
        WaslConnectionService.instance = null
        // ALLOW_ALL makes the shadow accept incoming and outgoing call requests.
        telecom.setCallRequestMode(CallRequestMode.ALLOW_ALL)
    }

    /**
     * Throws when no connection is live.
     */
    private fun live(): TelecomConnection = WaslConnectionService.instance!!

    @Test
    fun incomingCallRingsBecomesActiveAndEnds() {
        assertEquals(true, channel.invoke("telecomReportIncoming", mapOf("callerNumber" to "0100", "callerName" to "Sam")).value)
        val call = live()
        assertEquals(Connection.STATE_RINGING, call.state)
        // The number is wrapped as a sip URI with no fragment.
        assertEquals(Uri.fromParts("sip", "0100", null), call.address)
        assertEquals("Sam", call.callerDisplayName)

        channel.invoke("telecomSetActive")
        assertEquals(Connection.STATE_ACTIVE, call.state)
        // The cause code is passed through, and ending the call clears the live connection.
        channel.invoke("telecomEndCall", mapOf("cause" to DisconnectCause.REMOTE))
        assertEquals(Connection.STATE_DISCONNECTED, call.state)
        assertEquals(DisconnectCause.REMOTE, call.disconnectCause.code)
        assertNull(WaslConnectionService.instance)

        // With no live connection both still answer.
        assertEquals(1, channel.invoke("telecomSetActive").answers)
        assertEquals(1, channel.invoke("telecomEndCall").answers)
    }

    @Test
    fun outgoingCallDialsAndARefusalAnswersFalse() {
        assertEquals(true, channel.invoke("telecomReportOutgoing", mapOf("destinationNumber" to "0200")).value)
        assertEquals(Connection.STATE_DIALING, live().state)
        assertEquals(Uri.fromParts("sip", "0200", null), live().address)

        telecom.setCallPhonePermission(false)
        // Without call permission the request is refused, and the answer is false.
        assertEquals(false, channel.invoke("telecomReportOutgoing", mapOf("destinationNumber" to "0200")).value)
    }

    @Test
    fun audioRouteGoesThroughTelecomWithinItsMask() {
        channel.invoke("telecomReportIncoming", mapOf("callerNumber" to "0100"))
        assertEquals("earpiece", channel.invoke("setCallAudioRoute", mapOf("route" to "speaker")).value) // no audio state yet
        // Telecom hands the audio state in through the package-private setter.
        val state = CallAudioState(false, CallAudioState.ROUTE_EARPIECE, CallAudioState.ROUTE_EARPIECE or CallAudioState.ROUTE_SPEAKER)
        ReflectionHelpers.callInstanceMethod<Unit>(live(), "setCallAudioState", ClassParameter.from(CallAudioState::class.java, state))
        // The supported mask holds only earpiece and speaker, so bluetooth falls back to earpiece
        // while speaker is applied.
        assertEquals("earpiece", channel.invoke("setCallAudioRoute", mapOf("route" to "bluetooth")).value)
        assertEquals("speaker", channel.invoke("setCallAudioRoute", mapOf("route" to "speaker")).value)
    }

    @Test
    fun telecomCallbacksReachTheDartSide() {
        channel.invoke("telecomReportIncoming", mapOf("callerNumber" to "0100"))
        // Telecom's callbacks are called directly on the live connection. Each sends one event to
        // Dart, except the null audio state, which sends nothing.
        live().onShowIncomingCallUi()
        live().onCallAudioStateChanged(CallAudioState(false, CallAudioState.ROUTE_BLUETOOTH, CallAudioState.ROUTE_ALL))
        live().onCallAudioStateChanged(null)
        live().onAnswer()
        assertEquals(Connection.STATE_ACTIVE, live().state)
        val answered = live()
        // An answered call hung up locally carries DisconnectCause.LOCAL; a rejected one carries
        // REJECTED.
        answered.onDisconnect()
        assertEquals(DisconnectCause.LOCAL, answered.disconnectCause.code)

        // A second report makes a new live connection for the reject case.
        channel.invoke("telecomReportIncoming", mapOf("callerNumber" to "0100"))
        val rejected = live()
        rejected.onReject()
        assertEquals(DisconnectCause.REJECTED, rejected.disconnectCause.code)

        // A bluetooth route is sent as the string "bluetooth" under "route"; the other events
        // carry no arguments.
        assertEquals(
            listOf("onShowIncomingCallUi" to null, "onTelecomAudioRouteChanged" to mapOf("route" to "bluetooth"),
                "onTelecomAnswer" to null, "onTelecomDisconnect" to null, "onTelecomReject" to null),
            channel.sent
        )
    }
}
