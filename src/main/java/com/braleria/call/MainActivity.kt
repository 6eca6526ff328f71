/*
 * Hosts the Flutter UI and links it to native call handling. onCreate draws the window edge to
 * edge and creates the method channel with a CallMethodHandler. It shares that channel with
 * CallForegroundService and WaslConnectionService and registers a self-managed SIP phone account
 * for WaslConnectionService. Accept and reject taps arrive as a call_action extra, in onCreate on
 * a cold start and otherwise in onNewIntent, and each is forwarded to Dart once. While
 * shouldSyncForeground is true, onPause and onResume report visibility to the foreground service,
 * and sendCallUpdate pushes duration, mute and speaker state to its notification.
 */
package com.braleria.call

import io.flutter.plugin.common.MethodChannel

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.view.WindowManager

import app.call.CallMethodHandler

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity() {

    /**
     * The same instance is stored in both services' static fields and is cleared from them in
     * onDestroy.
     */
    var methodChannel: MethodChannel? = null
    /**
     * Not acquired in this class; onDestroy releases it if it is held.
     */
    var wakeLock: PowerManager.WakeLock? = null
    val channelName = "com.braleria.call/call_service"
    
    // متغيرات حالة الإشعار المحدثة
    var shouldSyncForeground = false
    /**
     * Sent with every sendCallUpdate as the service's mute and speaker state, so they must be set
     * before that call.
     */
    var isMuted = false
    var isSpeakerOn = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val decorView = window.decorView
        val currentSdkVersion = Build.VERSION.SDK_INT

        // ── Draw behind system bars ──────────────────────────────────────
        if (currentSdkVersion >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // From R on, the window stops fitting system windows, so the content draws under the
            // status and navigation bars.
            window.setDecorFitsSystemWindows(false)
        } else if (currentSdkVersion >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
        } else {
            @Suppress("DEPRECATION")
            run {
                // Before R, the same layout is requested through legacy systemUiVisibility flags,
                // ORed into the existing ones.
                decorView.systemUiVisibility = decorView.systemUiVisibility or
                        android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }
        }

        // ── Transparent BARS ───────────────────────────────────────────────────
        @Suppress("DEPRECATION")
        run {
            window.statusBarColor = Color.TRANSPARENT
            window.navigationBarColor = Color.TRANSPARENT
        }

        // ── Display cutouts ──────────────────────────────────────────────────────
        if (currentSdkVersion >= Build.VERSION_CODES.P) {
            // ALWAYS is used from R on and SHORT_EDGES on P and Q; the attributes are written back
            // only when the mode differs, so no needless window update is made.
            val cutoutMode = if (currentSdkVersion >= Build.VERSION_CODES.R) {
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
            } else {
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
            val params = window.attributes
            if (params.layoutInDisplayCutoutMode != cutoutMode) {
                params.layoutInDisplayCutoutMode = cutoutMode
                window.attributes = params
            }
        }
        
        // ── Further system bar setup on Q+ ───────────────────────────────────────
        if (currentSdkVersion >= Build.VERSION_CODES.Q) {
            // Stops the system from adding a contrast scrim behind the bars, which would hide the
            // transparent colours set above.
            window.isStatusBarContrastEnforced = false
            window.isNavigationBarContrastEnforced = false
        }

        // ── The channel to the Dart side, and the phone account of the app's calls ──
        methodChannel = MethodChannel(channelName).also { it.setMethodCallHandler(CallMethodHandler(this)) }
        // Both services reach Dart only through these statics, so they are assigned as soon as the
        // channel exists.
        CallForegroundService.methodChannel = methodChannel
        WaslConnectionService.methodChannel = methodChannel
        // Registration runs on every onCreate; a self-managed account lets the app place and show
        // its own calls through the telecom framework.
        val account = PhoneAccountHandle(ComponentName(this, WaslConnectionService::class.java), "x_caller_voip")
        (getSystemService(Context.TELECOM_SERVICE) as TelecomManager).registerPhoneAccount(
            PhoneAccount.builder(account, applicationInfo.loadLabel(packageManager))
                .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                .addSupportedUriScheme(PhoneAccount.SCHEME_SIP).build()
        )
        // A cold launch from an accept or reject tap carries its call_action here, not to onNewIntent.
        handleCallIntent(intent)
    }

    override fun onDestroy() {
        // If the lock is a proximity lock, the release waits until the proximity sensor no longer
        // reports an object close by.
        wakeLock?.takeIf { it.isHeld }?.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
        wakeLock = null
        
        // The handler and the statics are cleared so the services' safe calls drop events instead
        // of reaching a destroyed activity.
        methodChannel?.setMethodCallHandler(null)
        
        WaslConnectionService.methodChannel = null
        CallForegroundService.methodChannel = null
        
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this newest intent rather than the one the
        // activity was launched with.
        setIntent(intent)
        handleCallIntent(intent)
    }

    fun handleCallIntent(intent: Intent?) {
        val action = intent?.getStringExtra("call_action") ?: return
        // Removing the extra makes each tap fire once, even if the same intent object is handled
        // again later.
        intent.removeExtra("call_action")
        if (action == "accept") {
            methodChannel?.invokeMethod("onAcceptCallFromNotification", null, null)
        } else if (action == "reject") {
            methodChannel?.invokeMethod("onRejectCallFromNotification", null, null)
        }
    }

    /**
     * Stops any SCO link and speaker routing and returns to MODE_NORMAL; from S on
     * clearCommunicationDevice replaces the speakerphone flag. Any exception is caught and
     * ignored.
     */
    fun resetAudioRouting() {
        try {
            val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            if (am.isBluetoothScoOn) {
                @Suppress("DEPRECATION")
                am.stopBluetoothSco()
                @Suppress("DEPRECATION")
                am.isBluetoothScoOn = false
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                am.clearCommunicationDevice()
            } else {
                @Suppress("DEPRECATION")
                am.isSpeakerphoneOn = false
            }
            am.mode = AudioManager.MODE_NORMAL
        } catch (_: Exception) {}
    }

    override fun onPause() {
        super.onPause()
        // While shouldSyncForeground is false nothing is sent, because startService would
        // otherwise start CallForegroundService with no call state set.
        if (!shouldSyncForeground) return
        val intent = Intent(this, CallForegroundService::class.java).apply {
            action = "com.braleria.call.SET_APP_FOREGROUND"
            putExtra("is_foreground", false)
        }
        startService(intent)
    }

    override fun onResume() {
        super.onResume()
        if (!shouldSyncForeground) return
        val intent = Intent(this, CallForegroundService::class.java).apply {
            action = "com.braleria.call.SET_APP_FOREGROUND"
            putExtra("is_foreground", true)
        }
        startService(intent)
    }

    fun sendCallUpdate(durationStr: String?) {
        val updateIntent = Intent(this, CallForegroundService::class.java).apply {
            action = "com.braleria.call.UPDATE_CALL_SERVICE"
            // A null duration leaves out the extra, so the service keeps its previous text, while
            // mute and speaker are always sent.
            if (durationStr != null) putExtra("duration", durationStr)
            putExtra("is_muted", isMuted)
            putExtra("is_speaker", isSpeakerOn)
        }
        startService(updateIntent)
    }

    companion object {
        @JvmStatic
        fun findCommunicationDevice(am: AudioManager): AudioDeviceInfo? {
            return try {
                // From S on, the list holds only the devices usable as a communication device;
                // before S it holds every output device.
                val devices = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    am.availableCommunicationDevices
                } else {
                    am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).toList()
                }
                devices.find { device ->
                    when (device.type) {
                        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> true
                        // A type only matches when the running SDK supports it; for example, on Q
                        // a TYPE_BLE_HEADSET device counts as false.
                        AudioDeviceInfo.TYPE_HEARING_AID ->
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        AudioDeviceInfo.TYPE_BLE_HEADSET ->
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        else -> false
                    }
                }
            } catch (_: SecurityException) {
                null
            }
        }
    }
}
