/*
 * Checks what MainActivity's channel reaches directly: the incoming-call notification under id
 * 9002 and its taps, the missed-call notification under 9003, battery-optimisation checks, the
 * proximity wake lock, and audio routing through AudioManager. Taps are sent as PendingIntents,
 * and their effects are read from Robolectric's record of started activities and from the
 * channel's sent calls.
 */
package com.braleria.call

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class IncomingCallTest {
    private val app = RuntimeEnvironment.getApplication()
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val channel = controller.get().methodChannel!!
    private val notifications = app.getSystemService(NotificationManager::class.java)!!
    private val audio = app.getSystemService(AudioManager::class.java)!!

    @Before
    fun noLiveConnection() {
        // The live connection is static, so clearing it keeps one test's connection out of the
        // next. These audio checks expect AudioManager routing, which TelecomTest shows is not
        // used while a connection is live.
        WaslConnectionService.instance = null
    }

    private fun incoming(): Notification? = shadowOf(notifications).getNotification(9002)
    private fun tap(index: Int) {
        incoming()!!.actions[index].actionIntent.send()
        // Idling the main looper runs whatever the tap posted before the test asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun incomingNotificationIsPostedAndCancelled() {
        // An empty caller name leaves the number as the title.
        channel.invoke("startIncomingNotification", mapOf("callerName" to "", "callerNumber" to "0100"))
        val shown = incoming()!!
        assertEquals("incoming_call_channel", shown.channelId)
        assertEquals("0100", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // Reject comes first and accept second, which tap(0) and tap(1) rely on.
        assertEquals(listOf("رفض", "رد"), shown.actions.map { it.title.toString() })
        assertTrue(shadowOf(shown.fullScreenIntent).savedIntent.getBooleanExtra("open_incoming_call", false))
        assertTrue(shadowOf(shown.contentIntent).savedIntent.getBooleanExtra("open_incoming_call", false))
        channel.invoke("stopIncomingNotification")
        assertNull(incoming())

        // The signal notification is keyed by the tag "wasl_incoming_call_signal" with id 0, and
        // cancelling it must leave nothing active.
        notifications.notify("wasl_incoming_call_signal", 0, shown)
        channel.invoke("cancelIncomingCallSignalNotification")
        assertTrue(notifications.activeNotifications.isEmpty())
    }

    @Test
    fun acceptAndRejectTapsReachTheDartSideOnce() {
        channel.invoke("startIncomingNotification", mapOf("callerName" to "Sam"))
        // Accepting cancels the notification and starts MainActivity; handing that intent to the
        // running activity sends one call to Dart.
        tap(1)
        assertNull(incoming())
        val relaunch = shadowOf(app).nextStartedActivity
        controller.newIntent(relaunch)
        controller.newIntent(controller.get().intent) // handled once: the extra is gone
        assertEquals(listOf("onAcceptCallFromNotification"), channel.sent.map { it.first })

        // A cold launch from the reject tap.
        channel.invoke("startIncomingNotification", mapOf("callerName" to "Sam"))
        tap(0)
        // A fresh activity built with the reject intent handles it during setup, on its own
        // channel.
        val cold = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertEquals(listOf("onRejectCallFromNotification"), cold.methodChannel!!.sent.map { it.first })

        // An unknown call_action sends nothing.
        cold.handleCallIntent(Intent().putExtra("call_action", "other"))
        assertTrue(cold.methodChannel!!.sent.size == 1)
    }

    @Test
    fun missedCallNotificationShowsTheCaller() {
        channel.invoke("showMissedCallNotification", mapOf("callerName" to "Sam", "callerNumber" to "0100"))
        val shown = shadowOf(notifications).getNotification(9003)
        assertEquals("missed_call_channel", shown.channelId)
        assertEquals("Sam", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun batteryOptimisationIsAskedOnlyWhenNotExempt() {
        assertEquals(false, channel.invoke("isBatteryOptimizationIgnored").value)
        // requestBatteryOptimization answers with the current exemption, false here, while it
        // opens the system request screen.
        assertEquals(false, channel.invoke("requestBatteryOptimization").value)
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).nextStartedActivity.action)

        // Once a vendor power-settings screen resolves, that screen is opened instead of the
        // system one.
        val vendor = Intent("miui.intent.action.POWER_HIDE_MODE_APP_LIST").addCategory(Intent.CATEGORY_DEFAULT)
        shadowOf(app.packageManager).addResolveInfoForIntent(vendor, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "v"; name = "v.Power" } })
        channel.invoke("requestBatteryOptimization")
        assertEquals(vendor.action, shadowOf(app).nextStartedActivity.action)

        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        assertEquals(true, channel.invoke("isBatteryOptimizationIgnored").value)
        // When the app is exempt, both calls answer true and no screen is opened.
        assertEquals(true, channel.invoke("requestBatteryOptimization").value)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun proximityLockIsHeldOnceThenReleased() {
        // Robolectric is told the proximity level is supported before the lock is enabled.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true)
        channel.invoke("enableProximitySensor")
        val lock = ShadowPowerManager.getLatestWakeLock()
        channel.invoke("enableProximitySensor")
        // A second enable reuses the held lock instead of making another.
        assertTrue(lock === ShadowPowerManager.getLatestWakeLock() && lock.isHeld)
        channel.invoke("disableProximitySensor")
        assertFalse(lock.isHeld)
    }

    @Test
    fun audioRoutesAreAppliedThroughAudioManager() {
        val speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()
        shadowOf(audio).addAvailableCommunicationDevice(speaker, false)
        // Routing to speaker picks the available speaker device and switches the mode to
        // MODE_IN_COMMUNICATION; the answer names the route applied.
        assertEquals("speaker", channel.invoke("setCallAudioRoute", mapOf("route" to "speaker")).value)
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.communicationDevice!!.type)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)

        // No Bluetooth device: nothing set, the answer is earpiece.
        assertEquals(false, channel.invoke("hasBluetoothCallDevice").value)
        assertEquals("earpiece", channel.invoke("setCallAudioRoute", mapOf("route" to "bluetooth")).value)
        shadowOf(audio).addAvailableCommunicationDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build(), false)
        assertEquals(true, channel.invoke("hasBluetoothCallDevice").value)
        // With a SCO device present, the Bluetooth route is applied and answered as such.
        assertEquals("bluetooth", channel.invoke("setCallAudioRoute", mapOf("route" to "bluetooth")).value)

        // Both calls answer true; turning speakerphone off clears the communication device.
        assertEquals(true, channel.invoke("setSpeakerphone", mapOf("enable" to true)).value)
        assertEquals(true, channel.invoke("setSpeakerphone", mapOf("enable" to false)).value)
        assertNull(audio.communicationDevice)

        channel.invoke("setCallAudioRoute", mapOf("route" to "speaker"))
        channel.invoke("resetAudioState")
        assertNull(audio.communicationDevice)
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    }
}
