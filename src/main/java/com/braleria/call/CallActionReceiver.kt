/*
 * Handles the accept and reject buttons of a call notification. For any intent with an action, it
 * first cancels notification 9002. For either known action it then brings the app's launch
 * activity forward with a call_action extra of accept or reject, which
 * MainActivity.handleCallIntent forwards to Dart. Any other action only dismisses the
 * notification.
 */
package com.braleria.call

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // An intent without an action returns before anything is cancelled, so the notification
        // stays.
        val action = intent.action ?: return
        
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(9002) // Dismiss the notification when an action is clicked

        when (action) {
            "com.braleria.call.ACCEPT_CALL" -> {
                val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
                    // NEW_TASK is required because a receiver context is not an activity.
                    // SINGLE_TOP with CLEAR_TOP hands the intent to an existing instance through
                    // onNewIntent instead of stacking a new one.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    putExtra("call_action", "accept")
                }
                // getLaunchIntentForPackage can return null, and then the tap only dismisses the
                // notification.
                if (launchIntent != null) {
                    context.startActivity(launchIntent)
                }
            }
            "com.braleria.call.REJECT_CALL" -> {
                val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    putExtra("call_action", "reject")
                }
                if (launchIntent != null) {
                    context.startActivity(launchIntent)
                }
            }
        }
    }
}
