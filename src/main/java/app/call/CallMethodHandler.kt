/*
 * Lets one class serve four unrelated callbacks, and each callback casts the single wrapped object
 * to the type it needs. It scores codec candidates against a media format and turns microsecond
 * seek times into clamped sample indexes. It also passes key-event replies on to a response
 * handler. Most of the code answers platform-channel calls for a calling screen: the foreground
 * call service, incoming and missed call notifications, battery-optimization screens, a proximity
 * wake lock, audio routing and telecom call reporting. Those calls read and write the activity's
 * mute, speaker, foreground and wake-lock fields and the connection service's static instance, and
 * every branch answers its result exactly once.
 */
package app.call

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.telecom.CallAudioState
import android.telecom.DisconnectCause
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.extractor.FlacStreamMetadata
import app.call.notify.CallNotificationChannels
import com.braleria.call.CallForegroundService
import com.braleria.call.MainActivity
import com.braleria.call.WaslConnectionService
import io.flutter.embedding.engine.systemchannels.KeyEventChannel
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import media.MediaCodecInfo
import media.ScoreProvider
import media.SeekTimestampConverter
import org.json.JSONException
import org.json.JSONObject

/**
 * Every callback casts this one object to its own type, so a wrapped value of the wrong type fails
 * with ClassCastException on the first call, not at construction.
 */
class CallMethodHandler(@JvmField val wrapped: Any) :
    ScoreProvider, MethodChannel.MethodCallHandler, SeekTimestampConverter, BasicMessageChannel.Reply<Any> {

    // Scores a candidate: 1 when its MIME type matches the target and it accepts the target, else 0.
    override fun getScore(item: Any?): Int {
        val target = wrapped as Format
        val candidate = item as MediaCodecInfo
        val mimeType = candidate.mimeType
        // A candidate matches on either the format's own sample MIME type or the alternative codec
        // MIME type; any other MIME type scores 0 before the profile check runs.
        if (mimeType != target.sampleMimeType && mimeType != MediaCodecUtil.getAlternativeCodecMimeType(target)) return 0
        return if (candidate.isCodecProfileAndLevelSupported(target, false)) 1 else 0
    }

    // Converts microseconds to an index at the wrapped rate, kept between 0 and the last index.
    override fun timeUsToTargetTime(timeUs: Long): Long {
        val source = wrapped as FlacStreamMetadata
        // Multiplying before dividing keeps precision, so the product timeUs * sampleRate has to fit
        // in a Long. For example, 500000 us at sampleRate = 44100 gives 22050, which is then clamped
        // to at most totalSamples - 1.
        return Util.constrainValue(timeUs * source.sampleRate / C.MICROS_PER_SECOND, 0L, source.totalSamples - 1L)
    }

    // Reply to a key event message: passes on whether it was handled.
    override fun reply(reply: Any?) {
        // The reply reaches the response handler through two levels of wrapping: this object wraps
        // another handler, and that handler's wrapped object is the response handler.
        val outer = wrapped as CallMethodHandler
        // Starts false, so a null reply or a JSON error is reported as not handled.
        var handled = false
        if (reply != null) {
            try {
                // getBoolean throws JSONException when the key is absent or not a boolean, and the
                // catch then leaves handled false.
                handled = (reply as JSONObject).getBoolean("handled")
            } catch (e: JSONException) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
            }
        }
        (outer.wrapped as KeyEventChannel.EventResponseHandler).onFrameworkResponse(handled)
    }

    /**
     * Dispatches on the method name. Each branch calls result once, and names not listed here get
     * notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val activity = wrapped as MainActivity

        when (call.method) {
            "startService" -> {
                // A missing name or number becomes an empty string, and a missing isOutgoing
                // defaults to true, so a bare call starts an outgoing call service.
                val name = call.argument("callerName") as String? ?: ""
                val number = call.argument("callerNumber") as String? ?: ""
                val outgoing = call.argument("isOutgoing") as Boolean? ?: true
                // Set before the service is started and cleared again by stopService.
                activity.shouldSyncForeground = true
                val intent = Intent(activity, CallForegroundService::class.java).apply {
                    action = "com.braleria.call.START_CALL_SERVICE"
                    putExtra("caller_name", name); putExtra("caller_number", number)
                    putExtra("is_outgoing", outgoing)
                }
                // From Android O on, the service has to be started with startForegroundService;
                // older versions use plain startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) activity.startForegroundService(intent)
                else activity.startService(intent)
                result.success(null)
            }
            "stopService" -> {
                // Mute and speaker are reset to false here, so the next call begins with both off.
                activity.shouldSyncForeground = false; activity.isMuted = false; activity.isSpeakerOn = false
                // Stopping is sent as a start request carrying the stop action, so the service
                // receives it as an intent instead of being stopped directly.
                activity.startService(android.content.Intent(activity, CallForegroundService::class.java).apply { action = "com.braleria.call.STOP_CALL_SERVICE" })
                activity.resetAudioRouting(); result.success(null)
            }
            "stopIncomingNotification" -> {
                (activity.getSystemService(android.content.Context.NOTIFICATION_SERVICE) as android.app.NotificationManager).cancel(9002); result.success(null)
            }
            "updateActiveCallState" -> {
                // Each flag keeps its current value when its argument is missing, so a caller can
                // update just one of them.
                activity.isMuted = call.argument("isMuted") as Boolean? ?: activity.isMuted
                activity.isSpeakerOn = call.argument("isSpeaker") as Boolean? ?: activity.isSpeakerOn
                // Passes null, while updateDuration always passes a string.
                activity.sendCallUpdate(null); result.success(null)
            }
            "updateDuration" -> {
                // A missing duration is sent as "00:00".
                activity.sendCallUpdate(call.argument("duration") as String? ?: "00:00"); result.success(null)
            }
            "isBatteryOptimizationIgnored" -> {
                val pm = activity.getSystemService(android.content.Context.POWER_SERVICE) as android.os.PowerManager
                result.success(pm.isIgnoringBatteryOptimizations(activity.packageName))
            }
            "requestBatteryOptimization" -> {
                val pm = activity.getSystemService(android.content.Context.POWER_SERVICE) as android.os.PowerManager
                // Returns right away with true when the exemption already exists, so no settings
                // screen opens.
                if (pm.isIgnoringBatteryOptimizations(activity.packageName)) { result.success(true); return }
                var huaweiIntent: android.content.Intent? = null; var xiaomiIntent: android.content.Intent? = null
                try { xiaomiIntent = android.content.Intent("miui.intent.action.POWER_HIDE_MODE_APP_LIST").apply { addCategory("android.intent.category.DEFAULT") } } catch (e: Exception) {}
                try { huaweiIntent = android.content.Intent().apply { setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity") } } catch (e: Exception) {}
                val systemIntent = android.content.Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply { data = android.net.Uri.parse("package:" + activity.packageName) }
                // The first vendor screen that resolves to an activity wins, in the order written.
                // If neither resolves, the standard request dialog for this package is used.
                val intentToUse = when {
                    xiaomiIntent != null && activity.packageManager.queryIntentActivities(xiaomiIntent, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY).isNotEmpty() -> xiaomiIntent
                    huaweiIntent != null && activity.packageManager.queryIntentActivities(huaweiIntent, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY).isNotEmpty() -> huaweiIntent
                    else -> systemIntent
                }
                // If the chosen screen fails to start, the app details settings page is tried
                // next, and a failure there is swallowed.
                try { activity.startActivity(intentToUse) } catch (_: Exception) { try { activity.startActivity(android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply { data = android.net.Uri.parse("package:" + activity.packageName) }) } catch (_: Exception) {} }
                // Answers false whenever a screen was opened, because the user's choice is not
                // known yet; isBatteryOptimizationIgnored reports the outcome later.
                result.success(false)
            }
            "enableProximitySensor" -> { if (activity.wakeLock == null) { val pm = activity.getSystemService(android.content.Context.POWER_SERVICE) as android.os.PowerManager; if (pm.isWakeLockLevelSupported(android.os.PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) { val wl = pm.newWakeLock(android.os.PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "Wasl::ProximitySensor"); wl.acquire(); activity.wakeLock = wl } }; result.success(null) }
            "disableProximitySensor" -> { activity.wakeLock?.let { if (it.isHeld) it.release(android.os.PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY) }; activity.wakeLock = null; result.success(null) }
            "hasBluetoothCallDevice" -> result.success(MainActivity.findCommunicationDevice(activity.getSystemService(android.content.Context.AUDIO_SERVICE) as AudioManager) != null)
            "resetAudioState" -> { activity.resetAudioRouting(); result.success(null) }
            "setCallAudioRoute" -> {
                // A missing route is treated as "earpiece".
                val route = call.argument("route") as String? ?: "earpiece"
                val audioManager = activity.getSystemService(android.content.Context.AUDIO_SERVICE) as AudioManager
                // With no active connection the telecom path is skipped and the AudioManager
                // branch below handles the route.
                val connection = WaslConnectionService.instance
                // Staying null means the telecom path did not run, and that selects the
                // AudioManager branch.
                var currentRoute: String? = null

                if (connection != null) {
                    val audioState = connection.callAudioState
                    if (audioState != null) {
                        // Speaker is picked without checking supportedRouteMask, while bluetooth
                        // and wired are picked only when the mask has their bit. Anything else
                        // stays earpiece, so route "wired" with no wired bit gives ROUTE_EARPIECE.
                        var targetTelecomRoute = CallAudioState.ROUTE_EARPIECE
                        if (route == "speaker") targetTelecomRoute = CallAudioState.ROUTE_SPEAKER
                        else if (route == "bluetooth" && audioState.supportedRouteMask and CallAudioState.ROUTE_BLUETOOTH != 0) targetTelecomRoute = CallAudioState.ROUTE_BLUETOOTH
                        else if (route == "wired" && audioState.supportedRouteMask and CallAudioState.ROUTE_WIRED_HEADSET != 0) targetTelecomRoute = CallAudioState.ROUTE_WIRED_HEADSET
                        
                        connection.setAudioRoute(targetTelecomRoute)
                        
                        // The reported name comes from the telecom route actually requested, so a
                        // fallback is reported as "earpiece" and not as the route that was asked
                        // for.
                        currentRoute = when (targetTelecomRoute) {
                            CallAudioState.ROUTE_BLUETOOTH -> "bluetooth"
                            CallAudioState.ROUTE_SPEAKER -> "speaker"
                            CallAudioState.ROUTE_WIRED_HEADSET -> "wired"
                            else -> "earpiece"
                        }
                    } else {
                        // With a connection but no audio state, no route is set and "earpiece" is
                        // reported.
                        currentRoute = "earpiece"
                    }
                }

                if (currentRoute != null) {
                    result.success(currentRoute)
                } else {
                    // Communication mode is set before any device is chosen, the same order
                    // setSpeakerphone uses.
                    audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                    // On Android S and later the route is chosen by setCommunicationDevice; older
                    // versions use the speakerphone and SCO toggles.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // Any route other than speaker or bluetooth, "wired" included, selects the
                        // built-in earpiece here and is answered as "earpiece". A missing device or
                        // a failed setCommunicationDevice leaves the result null.
                        currentRoute = when (route) {
                            "speaker" -> {
                                // Takes the first built-in speaker in the list. Without one, or if
                                // setCommunicationDevice returns false, the result stays null.
                                val dev = audioManager.availableCommunicationDevices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                                if (dev != null && audioManager.setCommunicationDevice(dev)) route else null
                            }
                            "bluetooth" -> {
                                // Uses the same lookup as hasBluetoothCallDevice, so both calls
                                // agree on whether a device exists.
                                val dev = MainActivity.findCommunicationDevice(audioManager)
                                if (dev != null && audioManager.setCommunicationDevice(dev)) route else null
                            }
                            else -> {
                                val dev = audioManager.availableCommunicationDevices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
                                if (dev != null && audioManager.setCommunicationDevice(dev)) "earpiece" else null
                            }
                        }
                    } else {
                        // Stays null unless speaker or bluetooth is set, and null is later
                        // reported as earpiece.
                        var successfullySet: String? = null
                        if (route == "speaker") {
                            // An SCO link that is running is stopped before the speaker is
                            // switched on. This branch always reports "speaker" without checking
                            // the result.
                            if (audioManager.isBluetoothScoOn) audioManager.stopBluetoothSco()
                            audioManager.isSpeakerphoneOn = true
                            successfullySet = "speaker"
                        } else if (route == "bluetooth") {
                            val dev = MainActivity.findCommunicationDevice(audioManager)
                            // Without a device nothing changes and the result stays null, so a
                            // bluetooth request is answered as "earpiece".
                            if (dev != null) {
                                audioManager.isSpeakerphoneOn = false
                                audioManager.startBluetoothSco()
                                audioManager.isBluetoothScoOn = true
                                successfullySet = "bluetooth"
                            }
                        } else {
                            // The earpiece branch turns off both SCO and the speaker and leaves
                            // successfullySet null, which the default below reports as "earpiece".
                            if (audioManager.isBluetoothScoOn) audioManager.stopBluetoothSco()
                            audioManager.isBluetoothScoOn = false
                            audioManager.isSpeakerphoneOn = false
                        }
                        currentRoute = successfullySet
                    }
                    // Null from either branch is reported as "earpiece", so the caller cannot tell
                    // a failed switch from a real earpiece route.
                    result.success(currentRoute ?: "earpiece")
                }
            }
            "telecomReportIncoming" -> {
                val callerNumber = call.argument("callerNumber") as String? ?: ""; val callerName = call.argument("callerName") as String? ?: ""
                val telecomManager = activity.getSystemService(android.content.Context.TELECOM_SERVICE) as android.telecom.TelecomManager
                // Both telecom branches build the same handle from the connection service
                // component and a fixed id, so incoming and outgoing calls share one account.
                val phoneAccount = PhoneAccountHandle(ComponentName(activity, WaslConnectionService::class.java), "x_caller_voip")
                // The number becomes a sip URI for the incoming address, and an empty number gives
                // a sip URI with an empty part.
                val extras = android.os.Bundle().apply { putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccount); putString("caller_number", callerNumber); putString("caller_name", callerName); putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, Uri.fromParts("sip", callerNumber, null)) }
                // Any exception from the telecom service is answered as false and not as a channel
                // error.
                try { telecomManager.addNewIncomingCall(phoneAccount, extras); result.success(true) } catch (_: Exception) { result.success(false) }
            }
            "telecomReportOutgoing" -> {
                val destinationNumber = call.argument("destinationNumber") as String? ?: ""
                val telecomManager = activity.getSystemService(android.content.Context.TELECOM_SERVICE) as android.telecom.TelecomManager
                val phoneAccount = PhoneAccountHandle(ComponentName(activity, WaslConnectionService::class.java), "x_caller_voip")
                // The destination goes both in the call URI and in the extras under
                // "destination_number".
                val extras = android.os.Bundle().apply { putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccount); putString("destination_number", destinationNumber) }
                // As with incoming calls, a thrown exception becomes false.
                try { telecomManager.placeCall(Uri.fromParts("sip", destinationNumber, null), extras); result.success(true) } catch (_: Exception) { result.success(false) }
            }
            "telecomSetActive" -> {
                // Does nothing when no connection exists, but still answers success.
                WaslConnectionService.instance?.setActive()
                result.success(null)
            }
            "telecomEndCall" -> {
                // The cause is an int code passed straight to DisconnectCause, and it defaults to
                // LOCAL when missing.
                val cause = call.argument("cause") as Int? ?: DisconnectCause.LOCAL
                // The connection is marked disconnected before it is destroyed, because telecom
                // needs the disconnect state reported before the connection goes away.
                WaslConnectionService.instance?.apply {
                    setDisconnected(DisconnectCause(cause))
                    destroy()
                }
                // Cleared so that later setActive, endCall or route calls see no connection and
                // take their fallback paths.
                WaslConnectionService.instance = null
                // Audio routing is reset after the connection is gone, the same way stopService
                // does it.
                activity.resetAudioRouting()
                result.success(null)
            }
            "startIncomingNotification" -> {
                val callerName = call.argument("callerName") as String? ?: ""
                val callerNumber = call.argument("callerNumber") as String? ?: ""
                val notificationManager = activity.getSystemService(android.content.Context.NOTIFICATION_SERVICE) as NotificationManager
                // Channels are ensured before building, because from Android O on a notification
                // posted to a channel that does not exist is not shown.
                CallNotificationChannels.ensureChannels(activity)
                // An empty name falls back to the number; if both are empty the title is empty.
                val displayName = callerName.ifEmpty { callerNumber }

                // The flags bring an existing activity instance forward instead of stacking a new
                // one, and the extra marks that it was opened from the incoming call.
                val openIntent = activity.packageManager.getLaunchIntentForPackage(activity.packageName)?.apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP; putExtra("open_incoming_call", true) }
                // Request codes 10 and 13 keep the content and full-screen PendingIntents separate
                // even though they wrap the same intent, since FLAG_UPDATE_CURRENT would otherwise
                // merge them.
                val openPendingIntent = PendingIntent.getActivity(activity, 10, openIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                val fullScreenPendingIntent = PendingIntent.getActivity(activity, 13, openIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

                // setPackage limits the accept and reject broadcasts to this app. Codes 11 and 12
                // keep them apart from each other and from the activity intents.
                val acceptPendingIntent = PendingIntent.getBroadcast(activity, 11, Intent("com.braleria.call.ACCEPT_CALL").setPackage(activity.packageName), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                val rejectPendingIntent = PendingIntent.getBroadcast(activity, 12, Intent("com.braleria.call.REJECT_CALL").setPackage(activity.packageName), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

                // Ongoing and not auto-cancelled, so the notification stays until id 9002 is
                // cancelled, as stopIncomingNotification does.
                NotificationCompat.Builder(activity, "incoming_call_channel")
                    .setContentTitle(displayName).setContentText("مكالمة واردة")
                    .setSmallIcon(android.R.drawable.ic_menu_call)
                    .setOngoing(true).setAutoCancel(false)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentIntent(openPendingIntent)
                    .setFullScreenIntent(fullScreenPendingIntent, true)
                    .addAction(android.R.drawable.ic_menu_close_clear_cancel, "رفض", rejectPendingIntent)
                    .addAction(android.R.drawable.ic_menu_call, "رد", acceptPendingIntent)
                    .build().also { notificationManager.notify(9002, it) }
                result.success(null)
            }
            "showMissedCallNotification" -> {
                val callerName = call.argument("callerName") as String? ?: ""
                val callerNumber = call.argument("callerNumber") as String? ?: ""
                val notificationManager = activity.getSystemService(android.content.Context.NOTIFICATION_SERVICE) as NotificationManager
                CallNotificationChannels.ensureChannels(activity)
                // Falls back to the number the same way the incoming notification does.
                val displayName = callerName.ifEmpty { callerNumber }

                val openIntent = activity.packageManager.getLaunchIntentForPackage(activity.packageName)?.apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP }
                // Request code 20 keeps this PendingIntent separate from the incoming-call ones,
                // and this intent carries no incoming-call extra.
                val openPendingIntent = PendingIntent.getActivity(activity, 20, openIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

                // Posted under id 9003, so it never replaces the incoming-call notification at
                // 9002. Auto-cancel removes it when tapped.
                NotificationCompat.Builder(activity, "missed_call_channel")
                    .setContentTitle("مكالمة فائتة").setContentText(displayName)
                    .setSmallIcon(android.R.drawable.stat_notify_missed_call)
                    .setAutoCancel(true).setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentIntent(openPendingIntent)
                    .build().also { notificationManager.notify(9003, it) }
                result.success(null)
            }
            "cancelIncomingCallSignalNotification" -> {
                (activity.getSystemService(android.content.Context.NOTIFICATION_SERVICE) as NotificationManager).cancel("wasl_incoming_call_signal", 0)
                // The cancel above uses a tag with id 0, so it only removes a notification posted
                // with that same tag and id, never the untagged 9002.
                result.success(null)
            }
            "setSpeakerphone" -> {
                // A missing argument turns the speaker off.
                val enabled = call.argument("enable") as Boolean? ?: false
                val audioManager = activity.getSystemService(android.content.Context.AUDIO_SERVICE) as AudioManager
                // Communication mode is set before the speaker change on every Android version.
                audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                // Turning the speaker on reports false when there is no built-in speaker or
                // setCommunicationDevice fails. Turning it off clears the device and always
                // reports true.
                val success = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (enabled) {
                        val speakerDevice = audioManager.availableCommunicationDevices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                        if (speakerDevice != null) audioManager.setCommunicationDevice(speakerDevice) else false
                    } else {
                        audioManager.clearCommunicationDevice()
                        true
                    }
                } else {
                    // Before Android S the speakerphone flag is set directly and success is always
                    // true.
                    audioManager.isSpeakerphoneOn = enabled
                    true
                }
                result.success(success)
            }
            else -> result.notImplemented()
        }
    }
}
