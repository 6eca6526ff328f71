/*
 * Drives CallForegroundService through MainActivity's method channel as the Dart side would.
 * Robolectric only records the intents the app starts, so deliver hands each recorded intent to
 * one service instance. Every channel call is therefore followed by deliver before the
 * notification under id 9001 is read. The tests cover that notification's text and buttons, the
 * locks, partial updates, a repeated start, stopping, the channel swap on pause and resume, the
 * buttons' route back to Dart, channel creation and teardown.
 */
package com.braleria.call

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.PowerManager
import app.call.notify.CallNotificationChannels
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class ActiveCallTest {
    private val app = org.robolectric.RuntimeEnvironment.getApplication()
    /**
     * Built when JUnit makes the test instance, once per test, so each test starts with a resumed
     * MainActivity and a wired channel.
     */
    private val activityController: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = activityController.get()
    private val channel = activity.methodChannel!!
    private lateinit var service: ServiceController<CallForegroundService>
    private val notifications = app.getSystemService(NotificationManager::class.java)!!

    /** Runs the next intent that the app started for the service, as Android would deliver it. */
    private fun deliver() {
        val intent = shadowOf(app).nextStartedService
        assertEquals(CallForegroundService::class.java.name, intent.component!!.className)
        // Created once and then reused; a new service per intent would hold fresh locks and break
        // the assertSame on the wake lock.
        if (!::service.isInitialized) service = Robolectric.buildService(CallForegroundService::class.java, intent).create()
        service.withIntent(intent).startCommand(0, 1)
    }

    private fun startCall(): CallForegroundService {
        // An empty caller name makes the title fall back to the number, and isOutgoing false picks
        // the incoming direction label.
        channel.invoke("startService", mapOf("callerName" to "", "callerNumber" to "0100", "isOutgoing" to false))
        deliver()
        return service.get()
    }

    private fun shown(): Notification = shadowOf(notifications).getNotification(9001)
    private fun Notification.text(key: String) = extras.getCharSequence(key).toString()

    @Test
    fun startUpdateAndStopTheActiveCall() {
        val svc = startCall()
        assertEquals("0100", shown().text(Notification.EXTRA_TITLE))
        assertEquals("واردة · 00:00", shown().text(Notification.EXTRA_TEXT))
        assertEquals(listOf("كتم", "مكبر", "إنهاء"), shown().actions.map { it.title.toString() })
        assertSame(shown(), shadowOf(svc).lastForegroundNotification)
        val wakeLock = svc.wakeLock!!
        assertTrue(wakeLock.isHeld && svc.wifiLock!!.isHeld)

        // Partial updates keep what they do not carry.
        channel.invoke("updateActiveCallState", mapOf("isMuted" to true)); deliver()
        // Each call takes effect only once deliver runs its intent; after both toggles, the mute
        // and speaker labels show their marked forms.
        channel.invoke("updateActiveCallState", mapOf("isSpeaker" to true)); deliver()
        channel.invoke("updateDuration", mapOf("duration" to "01:05")); deliver()
        assertEquals(listOf("مكتوم ✓", "مكبر ✓", "إنهاء"), shown().actions.map { it.title.toString() })
        assertEquals("واردة · 01:05", shown().text(Notification.EXTRA_TEXT))

        // A repeated START resets the call but holds the same locks.
        channel.invoke("startService", mapOf("callerName" to "Sam", "callerNumber" to "0100")); deliver()
        assertSame(wakeLock, svc.wakeLock)
        assertEquals("صادرة · 00:00", shown().text(Notification.EXTRA_TEXT))

        // A null intent is dropped.
        assertEquals(Service.START_NOT_STICKY, svc.onStartCommand(null, 0, 3))
        assertEquals("Sam", svc.callerName)

        // A copy posted under the incoming-call id 9002 shows that stopping also cancels that
        // notification.
        notifications.notify(9002, shown())
        channel.invoke("stopService"); deliver()
        assertFalse(wakeLock.isHeld)
        assertNull(svc.wifiLock)
        assertNull(shadowOf(notifications).getNotification(9001))
        assertNull(shadowOf(notifications).getNotification(9002))
        assertTrue(shadowOf(svc).isStoppedBySelf)
        assertEquals(AudioManager.MODE_NORMAL, app.getSystemService(AudioManager::class.java)!!.mode)
    }

    @Test
    fun pauseAndResumeDuringACallMoveTheNotification() {
        activityController.pause()
        assertNull(shadowOf(app).nextStartedService) // outside a call nothing is sent
        activityController.resume()
        startCall()
        // While the activity is in front, the call uses the silent channel. A pause moves it to
        // the regular channel with a full-screen intent, and a resume moves it back without one.
        assertEquals("active_call_channel_silent", shown().channelId)

        activityController.pause(); deliver()
        assertEquals("active_call_channel", shown().channelId)
        assertNotNull(shown().fullScreenIntent)

        activityController.resume(); deliver()
        assertEquals("active_call_channel_silent", shown().channelId)
        assertNull(shown().fullScreenIntent)
    }

    @Test
    fun buttonsOfTheActiveCallReachTheDartSide() {
        startCall()
        // Each button's PendingIntent starts the service again, so deliver runs it before the next
        // tap; the Dart calls arrive in button order.
        for (action in shown().actions) {
            action.actionIntent.send()
            deliver()
        }
        assertEquals(listOf("onNotifToggleMute", "onNotifToggleSpeaker", "onEndCallFromNotification"), channel.sent.map { it.first })
    }

    @Test
    fun theFourChannelsExistBeforeTheActiveCall() {
        // Starting the call creates the four channels; each is compared by id, name and importance
        // with what the factory methods build.
        startCall()
        val expected = listOf(
            CallNotificationChannels.createIncomingCallChannel(), CallNotificationChannels.createMissedCallChannel(),
            CallNotificationChannels.createActiveCallChannel(), CallNotificationChannels.createSilentActiveCallChannel()
        )
        for (want in expected) {
            val got = notifications.getNotificationChannel(want.id)
            assertEquals(want.name, got.name)
            assertEquals(want.importance, got.importance)
            assertNotNull(got.description)
        }
        assertEquals(Notification.VISIBILITY_PUBLIC, notifications.getNotificationChannel("incoming_call_channel").lockscreenVisibility)
        assertFalse(notifications.getNotificationChannel("active_call_channel_silent").canShowBadge())
    }

    @Test
    fun teardownReleasesTheProximityLockAndDropsLaterTaps() {
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true)
        channel.invoke("enableProximitySensor")
        val proximity = ShadowPowerManager.getLatestWakeLock()
        startCall()
        // After a full pause, stop and destroy, the proximity lock is released, and the handler
        // and both static channel fields are cleared.
        activityController.pause().stop().destroy()
        assertFalse(proximity.isHeld)
        assertNull(channel.handler)
        assertNull(CallForegroundService.methodChannel)
        assertNull(WaslConnectionService.methodChannel)

        // A later tap still reaches the service, and the loop drains every recorded intent, yet
        // nothing is sent to Dart because no channel is left.
        shown().actions[0].actionIntent.send()
        while (shadowOf(app).peekNextStartedService() != null) deliver()
        assertTrue(channel.sent.isEmpty())
    }
}
