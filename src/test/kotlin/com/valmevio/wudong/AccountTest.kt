/*
 * Drives sign-in, the settings button, keyboard tracking and permission handling under
 * Robolectric. It reads results from the stores, the started intents, toasts, and the preferences
 * that tb.p0_2 writes. answerPermissions sends one answer for every permission in the last request
 * back into the activity.
 */
package com.valmevio.wudong

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.valmevio.wudong.ui.ChatActivity
import com.valmevio.wudong.ui.LoginActivity
import com.valmevio.wudong.ui.SettingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Answers the permission request that the activity made last. */
fun answerPermissions(activity: Activity, granted: Boolean) {
    // Needs a request to have been made already, which is why the location test waits for one
    // first.
    val request = shadowOf(activity).lastRequestedPermission
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        IntArray(request.requestedPermissions.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED })
    waitFor("the permission result") { true }
}

@RunWith(RobolectricTestRunner::class)
class AccountTest : ChatScreenTest() {
    @Test
    fun signInStoresTokenAndChatFetchesItsUser() {
        newServer()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val form = login.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as LinearLayout
        // With the field still empty, the click stores no token and leaves the form open.
        form.getChildAt(1).performClick()
        assertNull(tb.u_2.authToken)
        assertFalse(login.isFinishing)

        (form.getChildAt(0) as EditText).setText("bob")
        form.getChildAt(1).performClick()
        // The typed text itself becomes the token.
        assertEquals("bob", tb.u_2.authToken)
        assertEquals(ChatActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        startChat()
        waitFor("bob's user") { tb.u_2.userInfo?.username == "User bob" }
    }

    @Test
    fun settingsButtonOpensSettings() {
        newServer()
        val chat = startChat()
        passClickGuard()
        // Clicking binding field f is expected to start SettingActivity.
        chat.binding.f.performClick()
        assertEquals(SettingActivity::class.java.name, shadowOf(chat).nextStartedActivity.component!!.className)
    }

    @Test
    fun keyboardShownAndHiddenStoresHeightAndSwapsVoiceIcon() {
        newServer()
        val chat = startChat()
        val decor = chat.window.decorView
        val height = decor.height
        val voice = chat.emotionMainFragment.view!!.findViewById<android.widget.ImageView>(R.id.iv_voice)
        // Reads the value tb.p0_2 stored, or -1 if nothing has been written.
        val stored = { chat.getSharedPreferences("keyboard", 0).getInt("height", -1) }
        val placeholder = chat.emotionMainFragment.view!!.findViewById<View>(R.id.tv_input)
        placeholder.performClick()
        assertEquals(View.INVISIBLE, placeholder.visibility)
        // Making the decor 800 taller while the visible frame stays put hides 800, which tb.o0_2
        // counts as shown only if it exceeds a fifth of the new height.
        decor.layout(0, 0, decor.width, height + 800)
        decor.viewTreeObserver.dispatchOnGlobalLayout()
        assertEquals(800, stored())
        assertEquals(R.drawable.icon_keyboard_hide, shadowOf(voice.drawable).createdFromResId)
        decor.layout(0, 0, decor.width, height)
        decor.viewTreeObserver.dispatchOnGlobalLayout()
        // Back at the old size the hidden part is 0, and that is the value stored.
        assertEquals(0, stored())
        assertEquals(R.drawable.icon_keyboard_show, shadowOf(voice.drawable).createdFromResId)
        assertEquals(View.VISIBLE, placeholder.visibility)
    }

    @Test
    fun locationRequestToastsWhenDeniedAndPermissionCheckFollowsGrant() {
        newServer()
        val chat = startChat()
        chat.startLocation()
        waitFor("the request") { shadowOf(chat).lastRequestedPermission != null }
        answerPermissions(chat, false)
        assertEquals("定位权限被拒绝,无法进行定位", ShadowToast.getTextOfLatestToast())

        // Unlike PackageManager's codes, checkPermission here reads 0 for not granted and 1 for
        // granted.
        assertEquals(0, chat.checkPermission(chat, Manifest.permission.RECORD_AUDIO))
        shadowOf(chat.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals(1, chat.checkPermission(chat, Manifest.permission.RECORD_AUDIO))
    }
}
