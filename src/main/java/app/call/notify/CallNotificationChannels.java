/*
 * Builds and registers the four notification channels used for calls: incoming, missed, active,
 * and a low-importance silent active-call channel. ensureChannels drives the flow: it creates each
 * channel, tunes it with the setter helpers, then registers all four in one manager call. The
 * getters and the delete helper use the same channel ID strings as the create methods, so those
 * IDs must stay in step. The other static methods are one-line wrappers around unrelated platform
 * calls.
 */
package app.call.notify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorSpace;
import android.media.AudioTrack;
import android.os.StrictMode;
import android.view.View;

import com.braleria.call.MainActivity;

import java.util.Arrays;

import io.flutter.embedding.android.FlutterView;

public abstract class CallNotificationChannels {

    /** Registers the four call channels once; the system keeps them from then on. */
    public static void ensureChannels(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Only the missed and silent channels are probed, and getNotificationChannel returns null
        // for an unregistered ID. If either is absent, all four are rebuilt; if both exist, a
        // deleted active channel stays deleted.
        if (getMissedCallChannel(manager) != null && getSilentActiveCallChannel(manager) != null) {
            return;
        }
        // Each setter changes the channel object in place, so all of them must run before
        // createNotificationChannels below, which is when the manager reads the settings.
        NotificationChannel incoming = createIncomingCallChannel();
        setIncomingCallActionsDescription(incoming);
        setPublicLockscreenVisibility(incoming);
        enableChannelVibration(incoming);
        NotificationChannel missed = createMissedCallChannel();
        setMissedCallDescription(missed);
        NotificationChannel active = createActiveCallChannel();
        setOngoingCallDescription(active);
        setPublicLockscreenVisibility(active);
        disableChannelVibration(active);
        NotificationChannel silent = createSilentActiveCallChannel();
        setOngoingCallServiceDescription(silent);
        setPublicLockscreenVisibility(silent);
        disableChannelVibration(silent);
        hideBadge(silent);
        // Registering an ID that already exists does not reset settings the user changed for that
        // channel, so the early return above only saves work.
        manager.createNotificationChannels(Arrays.asList(incoming, missed, active, silent));
    }

    public static NotificationChannel createIncomingCallChannel() {
        // IMPORTANCE_HIGH is the level that lets a notification sound and appear as a heads-up.
        return new NotificationChannel("incoming_call_channel",
                "\u0645\u0643\u0627\u0644\u0645\u0629 \u0648\u0627\u0631\u062f\u0629", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void setMissedCallDescription(NotificationChannel channel) {
        channel.setDescription("\u0625\u0634\u0639\u0627\u0631 \u0627\u0644\u0645\u0643\u0627\u0644\u0645\u0629 \u0627\u0644\u0641\u0627\u0626\u062a\u0629");
    }

    public static void setPublicLockscreenVisibility(NotificationChannel channel) {
        // Public visibility shows the full notification content on the lock screen, so its actions
        // can be seen without unlocking.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    public static void resetLockscreenVisibility(NotificationChannel channel) {
        // Secret visibility hides the notification on a secure lock screen, the opposite of
        // setPublicLockscreenVisibility.
        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
    }

    public static NotificationChannel createMissedCallChannel() {
        return new NotificationChannel("missed_call_channel",
                "\u0645\u0643\u0627\u0644\u0645\u0629 \u0641\u0627\u0626\u062a\u0629", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void disableChannelVibration(NotificationChannel channel) {
        channel.enableVibration(false);
    }

    public static NotificationChannel createActiveCallChannel() {
        return new NotificationChannel("active_call_channel",
                "\u0645\u0643\u0627\u0644\u0645\u0629 \u062c\u0627\u0631\u064a\u0629", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void setOngoingCallDescription(NotificationChannel channel) {
        channel.setDescription("\u0625\u0634\u0639\u0627\u0631 \u0627\u0644\u0645\u0643\u0627\u0644\u0645\u0629 \u0627\u0644\u062c\u0627\u0631\u064a\u0629 \u0645\u0639 \u0623\u0632\u0631\u0627\u0631 \u0627\u0644\u062a\u062d\u0643\u0645");
    }

    public static NotificationChannel createSilentActiveCallChannel() {
        // IMPORTANCE_LOW posts without sound or heads-up. Together with the vibration and badge
        // settings applied in ensureChannels, this keeps the channel unobtrusive, unlike the HIGH
        // active channel.
        return new NotificationChannel("active_call_channel_silent",
                "\u0645\u0643\u0627\u0644\u0645\u0629 \u062c\u0627\u0631\u064a\u0629 (\u0645\u0642\u062f\u0645\u0629)",
                NotificationManager.IMPORTANCE_LOW);
    }

    public static void setOngoingCallServiceDescription(NotificationChannel channel) {
        channel.setDescription("\u0625\u0634\u0639\u0627\u0631 \u0645\u0643\u062a\u0648\u0645 \u0644\u0644\u062d\u0641\u0627\u0638 \u0639\u0644\u0649 \u062e\u062f\u0645\u0629 \u0627\u0644\u0645\u0643\u0627\u0644\u0645\u0629 \u0641\u064a \u0627\u0644\u0645\u0642\u062f\u0645\u0629");
    }

    public static void deleteActiveCallChannel(NotificationManager manager) {
        // After this, ensureChannels recreates the active channel only if the missed or silent
        // channel is also missing.
        manager.deleteNotificationChannel("active_call_channel");
    }

    public static NotificationChannel getSilentActiveCallChannel(NotificationManager manager) {
        // A null result means the channel is not registered, which is the check ensureChannels
        // relies on.
        return manager.getNotificationChannel("active_call_channel_silent");
    }

    public static NotificationChannel getMissedCallChannel(NotificationManager manager) {
        return manager.getNotificationChannel("missed_call_channel");
    }

    public static void hideBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static void setIncomingCallActionsDescription(NotificationChannel channel) {
        channel.setDescription("\u0625\u0634\u0639\u0627\u0631 \u0627\u0644\u0645\u0643\u0627\u0644\u0645\u0629 \u0627\u0644\u0648\u0627\u0631\u062f\u0629 \u0645\u0639 \u0623\u0632\u0631\u0627\u0631 \u0627\u0644\u0631\u062f \u0648\u0627\u0644\u0631\u0641\u0636");
    }

    public static ColorSpace getSrgbColorSpace() {
        return ColorSpace.get(ColorSpace.Named.SRGB);
    }

    /**
     * Returns the builder so the call can be chained; low-latency mode asks the platform for a
     * smaller audio buffer.
     */
    public static AudioTrack.Builder setLowLatencyMode(AudioTrack.Builder builder) {
        return builder.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY);
    }

    public static void enableChannelVibration(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    public static void enableUnbufferedIoDetection(StrictMode.ThreadPolicy.Builder builder) {
        builder.detectUnbufferedIo();
    }

    public static void markImportantForAutofill(FlutterView v) {
        v.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
    }

    public static void startCallService(MainActivity context, Intent intent) {
        // A service started this way must call startForeground soon afterwards, or the system
        // stops it.
        context.startForegroundService(intent);
    }
}
