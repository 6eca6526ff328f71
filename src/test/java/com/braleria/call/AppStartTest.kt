/*
 * Checks what launching MainActivity sets up. It creates the named method channel and shares it
 * into the static fields of CallForegroundService and WaslConnectionService. It registers a
 * self-managed phone account for WaslConnectionService under the id "x_caller_voip" and makes the
 * window edge to edge.
 */
package com.braleria.call

import android.content.ComponentName
import android.content.Context
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launchCreatesChannelRegistersAccountAndSetsWindow() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val channel = activity.methodChannel!!
        assertEquals("com.braleria.call/call_service", channel.name)
        assertSame(channel, CallForegroundService.methodChannel)
        assertSame(channel, WaslConnectionService.methodChannel)

        // An unknown method is answered exactly once, with notImplemented.
        val answer = channel.invoke("noSuchMethod")
        assertFalse(answer.implemented)
        assertEquals(1, answer.answers)

        val telecom = activity.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
        // The handle pairs the service's component with the account id; getPhoneAccount finds the
        // account only if the launch registered it.
        val account = telecom.getPhoneAccount(PhoneAccountHandle(ComponentName(activity, WaslConnectionService::class.java), "x_caller_voip"))
        assertTrue(account.hasCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED))

        val window = activity.window
        // The window draws into the display cutout and behind the system bars, with no contrast
        // scrim forced on them.
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS, window.attributes.layoutInDisplayCutoutMode)
        assertFalse(window.isStatusBarContrastEnforced)
        assertFalse(window.isNavigationBarContrastEnforced)
        assertFalse(window.decorFitsSystemWindows())
    }
}
