/*
 * Keeps an ongoing call notification, a partial wake lock and a Wi-Fi lock alive during a call,
 * all driven by intents passed to onStartCommand. START_CALL_SERVICE resets the call state, takes
 * the locks and enters the foreground. UPDATE_CALL_SERVICE and SET_APP_FOREGROUND change fields
 * and then rebuild the notification from them through buildNotification. STOP_CALL_SERVICE
 * releases the locks and stops the service. The notification's mute, speaker and hang-up buttons
 * return to this service as intents, which it forwards to Dart through the static methodChannel
 * that MainActivity sets and clears; isMuted and isSpeakerOn change only through START and UPDATE
 * intents.
 */
package com.braleria.call

import io.flutter.plugin.common.MethodChannel

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

import androidx.core.app.NotificationCompat

import app.call.notify.CallNotificationChannels

class CallForegroundService : Service() {
    
    /**
     * A null field means no lock of this service is held, which lets a repeated START skip
     * creating a second one; releaseLocks sets both fields back to null.
     */
    var wakeLock: PowerManager.WakeLock? = null
    var wifiLock: WifiManager.WifiLock? = null

    /**
     * Call state read by buildNotification; a change only reaches the visible notification once
     * the notification is rebuilt and posted again.
     */
    var isMuted = false
    var isSpeakerOn = false
    var callerName = ""
    var callerNumber = ""
    var isOutgoing = true
    /**
     * Preformatted text from the update intent, shown as is after the direction label; each START
     * resets it to 00:00.
     */
    var duration = "00:00"
    // android-all holds the hidden Service.setForeground(boolean): the setter takes another JVM name.
    @set:JvmName("setAppForeground")
    var isForeground = true

    /**
     * Binding yields no IBinder, so all control goes through onStartCommand intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /**
         * Shared by every instance and assigned by MainActivity; while it is null, the button
         * actions below are dropped by the safe calls.
         */
        var methodChannel: MethodChannel? = null

        /** Build the active-call notification from the current call state */
        @JvmStatic
        fun buildNotification(service: CallForegroundService): Notification {
            val launchIntent = service.packageManager
                .getLaunchIntentForPackage(service.packageName)
                ?.apply {
                    flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
            val pending = PendingIntent.getActivity(
                service, 0, launchIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            // Each button targets this service with its own action, so a tap arrives in
            // onStartCommand; request codes 31, 32 and 33 also keep the three PendingIntents
            // apart.
            val hangupIntent = PendingIntent.getService(
                service, 31,
                Intent("com.braleria.call.NOTIF_END_ACTIVE").setClass(service, CallForegroundService::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val muteIntent = PendingIntent.getService(
                service, 32,
                Intent("com.braleria.call.NOTIF_TOGGLE_MUTE").setClass(service, CallForegroundService::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val speakerIntent = PendingIntent.getService(
                service, 33,
                Intent("com.braleria.call.NOTIF_TOGGLE_SPEAKER").setClass(service, CallForegroundService::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            // Falls back to the number when no name was given; if both are empty, the title is
            // empty.
            val contentTitle = if (service.callerName.isNotEmpty()) service.callerName else service.callerNumber
            val label = if (service.isOutgoing) "صادرة" else "واردة"
            val contentText = "$label · ${service.duration}"

            // Label and icon show the last reported state, so a tap changes them only after an
            // UPDATE intent brings the new value.
            val muteLabel = if (service.isMuted) "مكتوم ✓" else "كتم"
            val muteIcon = if (service.isMuted) android.R.drawable.ic_lock_silent_mode else android.R.drawable.ic_lock_silent_mode_off
            
            val speakerLabel = if (service.isSpeakerOn) "مكبر ✓" else "مكبر"
            val speakerIcon = if (service.isSpeakerOn) android.R.drawable.ic_btn_speak_now else android.R.drawable.ic_menu_call

            // Visibility picks the channel and the priority together: visible uses the silent
            // channel id with PRIORITY_LOW, background uses active_call_channel with PRIORITY_HIGH
            // and the full-screen intent. Both channels are set up by
            // CallNotificationChannels.ensureChannels in onCreate.
            val channelId = if (service.isForeground) {
                "active_call_channel_silent"
            } else {
                "active_call_channel"
            }

            val builder = NotificationCompat.Builder(service, channelId)
            builder.setContentTitle(contentTitle)
            builder.setContentText(contentText)
            builder.setSmallIcon(android.R.drawable.ic_menu_call)
            builder.setOngoing(true)
            // Only the first post alerts, so the repeated duration updates under the same id stay
            // quiet.
            builder.setOnlyAlertOnce(true)
            builder.setPriority(if (service.isForeground) NotificationCompat.PRIORITY_LOW else NotificationCompat.PRIORITY_HIGH)
            builder.setCategory("call")
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            builder.setContentIntent(pending)
            builder.addAction(muteIcon, muteLabel, muteIntent)
            builder.addAction(speakerIcon, speakerLabel, speakerIntent)
            builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "إنهاء", hangupIntent)
            // While the app is in the background the notification also gets a full-screen intent
            if (!service.isForeground) {
                builder.setFullScreenIntent(pending, false)
            }
            return builder.build()
        }
    }

    /**
     * Can run any number of times: takeIf skips an unheld lock and the fields are nulled, so
     * onDestroy after STOP finds nothing left to release.
     */
    fun releaseLocks() {
        wakeLock?.takeIf { it.isHeld }?.release()
        wakeLock = null
        wifiLock?.takeIf { it.isHeld }?.release()
        wifiLock = null
    }

    /** Starts the service in the foreground; on Q+ retries with the phone-call type when that is refused */
    fun startForegroundNotification(notification: Notification) {
        try {
            // UPDATE_CALL_SERVICE reposts under this same id 9001, so updates replace the
            // foreground notification in place.
            startForeground(9001, notification)
        } catch (e: SecurityException) {
            // Below Q, or if the typed call also throws, the failure is swallowed and the service
            // keeps running without being in the foreground.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(9001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
                }
            } catch (_: Exception) {
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Channels must exist before the first notification is posted on them, so they are created
        // before any onStartCommand runs.
        CallNotificationChannels.ensureChannels(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent == null) return START_NOT_STICKY
        when (intent.action) {
            "com.braleria.call.START_CALL_SERVICE" -> {
                // Every START resets the whole call state, so a new call does not inherit mute,
                // speaker or duration from the previous one.
                callerName = intent.getStringExtra("caller_name") ?: ""
                callerNumber = intent.getStringExtra("caller_number") ?: ""
                isOutgoing = intent.getBooleanExtra("is_outgoing", true)
                duration = "00:00"
                isMuted = false
                isSpeakerOn = false
                isForeground = true

                // The wake lock has a timeout of 60*60*1000 ms (one hour), so it is freed even if
                // STOP never arrives.
                if (wakeLock == null) {
                    val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Wasl::CallWakeLock").apply {
                        acquire(60 * 60 * 1000L)
                    }
                }

                if (wifiLock == null) {
                    val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                    @Suppress("DEPRECATION")
                    val lockType = WifiManager.WIFI_MODE_FULL_HIGH_PERF
                    wifiLock = wm.createWifiLock(lockType, "Wasl::CallWifiLock").apply {
                        // Not reference counted, so a single release frees it no matter how many
                        // acquire calls ran.
                        setReferenceCounted(false)
                        acquire()
                    }
                }

                startForegroundNotification(buildNotification(this))
            }

            "com.braleria.call.UPDATE_CALL_SERVICE" -> {
                // Missing extras keep the current values, so an update may carry only some fields.
                duration = intent.getStringExtra("duration") ?: duration
                isMuted = intent.getBooleanExtra("is_muted", isMuted)
                isSpeakerOn = intent.getBooleanExtra("is_speaker", isSpeakerOn)

                val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.notify(9001, buildNotification(this))
            }

            "com.braleria.call.SET_APP_FOREGROUND" -> {
                val fgState = intent.getBooleanExtra("is_foreground", true)
                // A repeated report of the same state is ignored, so the notification is not
                // reposted for it.
                if (fgState != isForeground) {
                    isForeground = fgState
                    if (!isForeground) {
                        // Going to the background removes the notification first, so it is posted
                        // again on the other channel with the full-screen intent instead of being
                        // updated in place; coming to the foreground only reposts it.
                        stopForeground(true)
                        startForegroundNotification(buildNotification(this))
                    } else {
                        startForegroundNotification(buildNotification(this))
                    }
                }
            }

            "com.braleria.call.STOP_CALL_SERVICE" -> {
                releaseLocks()
                val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // Also clears notification 9002, the same id that CallActionReceiver cancels.
                notificationManager.cancel(9002)
                // The notification is removed and the foreground state dropped before stopSelf,
                // and the locks are already released, so onDestroy has nothing left to free.
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }

            "com.braleria.call.NOTIF_TOGGLE_MUTE" -> {
                // The button actions only notify Dart; a null channel means the tap is lost.
                methodChannel?.invokeMethod("onNotifToggleMute", null, null)
            }

            "com.braleria.call.NOTIF_TOGGLE_SPEAKER" -> {
                methodChannel?.invokeMethod("onNotifToggleSpeaker", null, null)
            }

            "com.braleria.call.NOTIF_END_ACTIVE" -> {
                methodChannel?.invokeMethod("onEndCallFromNotification", null, null)
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Covers destruction that happens without a STOP intent.
        releaseLocks()
        super.onDestroy()
    }
}
