/*
 * Drives ChatActivity's input bar under Robolectric through taps and text changes, then checks the
 * icons, visibility and chat rows that follow. Each test first starts a StubServer with newServer
 * and then a chat screen with startChat, which registers the screen so ChatScreenTest destroys it
 * after the test. The bar is looked up again on every access, so views always come from the
 * fragment's current view. The voice tests go through start, which may grant RECORD_AUDIO, lets
 * the click guard lapse and taps iv_upload, and then through recordAndConvert, which waits for
 * recording, pauses and taps the convert view so the audio is posted to the server.
 */
package com.valmevio.wudong

import android.Manifest
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.valmevio.wudong.ui.ChatActivity
import com.valmevio.wudong.ui.ExpandDialogFragment
import com.valmevio.wudong.weiget.IOSRecordAnimatedView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class InputBarTest : ChatScreenTest() {
    private lateinit var chat: ChatActivity
    /**
     * Throws if emotionMainFragment has no view yet; startChat waits for that view before it
     * returns, so every use after it finds one.
     */
    private val bar get() = chat.emotionMainFragment.view!!
    private val input get() = bar.findViewById<EditText>(R.id.et_input)
    private val record get() = bar.findViewById<IOSRecordAnimatedView>(R.id.rav_record)
    /**
     * Reads, through the Robolectric shadow of the drawable, the resource id the drawable was made
     * from, so icon checks compare R.drawable ids rather than drawable objects.
     */
    private fun icon(id: Int) = shadowOf(bar.findViewById<ImageView>(id).drawable).createdFromResId

    /**
     * Set only in start, so only tests that go through start may touch it, as
     * failedTranscriptionToastsAndShowsFailure does from its beforeDone hook.
     */
    private lateinit var server: stubs.StubServer

    private fun start(grantMicrophone: Boolean) {
        server = newServer()
        chat = startChat()
        // The grant comes before the iv_upload tap so recording can begin without a prompt; with
        // false no grant is made, and deniedMicrophoneRestoresTheBar expects a permission request
        // instead.
        if (grantMicrophone) shadowOf(chat.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Advances the looper clock 600 ms so the tap on iv_upload lands after the bar's 500 ms
        // click guard.
        passClickGuard()
        bar.findViewById<View>(R.id.iv_upload).performClick()
    }

    /** Records for a moment, then taps Done. */
    private fun recordAndConvert(beforeDone: () -> Unit = {}) {
        start(grantMicrophone = true)
        waitFor("recording") { record.isShown && record.isConvertOrRecord() }
        // A real-time pause, not looper time, so the recording can gather samples;
        // voiceIsTranscribedIntoTheInput needs more than a 44-byte WAV header.
        Thread.sleep(300)
        // Runs after recording has started and before Done, which is where tests stop the server
        // or delete the recorded file.
        beforeDone()
        record.convertView.performClick()
    }

    @Test
    fun sendIconFollowsTextAndRequesting() {
        newServer()
        chat = startChat()
        input.setText("hi")
        assertEquals(R.drawable.icon_send, icon(R.id.iv_talk))
        input.setText("")
        assertEquals(R.drawable.icon_send_disable, icon(R.id.iv_talk))
        // The text is empty at this point, yet setting isRequesting still changes the icon, so the
        // stop icon takes precedence over the disabled send icon.
        chat.emotionMainFragment.isRequesting = true
        assertEquals(R.drawable.icon_stop, icon(R.id.iv_talk))
    }

    @Test
    fun threeLinesShowExpandAndDialogSendsEditedText() {
        newServer()
        chat = startChat()
        bar.findViewById<View>(R.id.tv_input).performClick()
        passClickGuard()
        // Three lines of text are enough to make iv_expand visible.
        input.setText("one\ntwo\nthree")
        assertEquals(View.VISIBLE, bar.findViewById<View>(R.id.iv_expand).visibility)
        bar.findViewById<View>(R.id.iv_expand).performClick()
        // The dialog is found by a tag equal to the bar's text, so this lookup string must match
        // what was typed.
        waitFor("the dialog") { chat.supportFragmentManager.findFragmentByTag("one\ntwo\nthree") != null }
        val dialog = chat.supportFragmentManager.findFragmentByTag("one\ntwo\nthree") as ExpandDialogFragment
        dialog.editText.setText("edited")
        (dialog.editText.parent as android.view.ViewGroup).getChildAt(1).performClick()
        waitFor("the question") { chatRows(chat).firstOrNull() == "edited" }
    }

    @Test
    fun editBarCloseClearsAndCollapses() {
        newServer()
        chat = startChat()
        // The edit bar is shown by hand, so the test checks only what closing does, not how the
        // bar gets opened.
        val editBar = bar.findViewById<View>(R.id.cl_edit_bar)
        editBar.visibility = View.VISIBLE
        input.setText("draft")
        bar.findViewById<View>(R.id.iv_edit_bar_close).performClick()
        // Idling past the guard after the tap also runs any work the close posted before the
        // asserts.
        passClickGuard()
        assertEquals("", input.text.toString())
        assertEquals(View.GONE, editBar.visibility)
    }

    @Test
    fun voiceIsTranscribedIntoTheInput() {
        recordAndConvert()
        waitFor("the transcript") { input.text.startsWith("Heard ") }
        // Takes the number after "Heard " in the server's transcript; for "Heard 9644 bytes of
        // audio (...)" it gives 9644, the size of the posted body.
        val bytes = input.text.toString().substringAfter("Heard ").substringBefore(" ").toInt()
        assertTrue("a WAV header and samples: $bytes", bytes > 44)
        assertEquals(View.GONE, record.visibility)
    }

    @Test
    fun failedTranscriptionToastsAndShowsFailure() {
        // Stopping the server before Done makes the transcription request fail, which must show as
        // a "Connection refused" toast and the convert_failed status.
        recordAndConvert { server.stop() }
        waitFor("the failure") { record.statusView.text == chat.getString(R.string.convert_failed) }
        assertEquals("Connection refused", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun missingRecordingFailsWithoutSending() {
        // Every .wav in cacheDir is deleted before Done; the status is checked without waiting, so
        // it must already be set when the click returns.
        recordAndConvert { chat.cacheDir.listFiles()!!.filter { it.name.endsWith(".wav") }.forEach { it.delete() } }
        assertEquals(chat.getString(R.string.convert_failed), record.statusView.text)
    }

    @Test
    fun stopDiscardsTheRecording() {
        start(grantMicrophone = true)
        waitFor("recording") { record.isShown }
        record.stopView.performClick()
        assertEquals(View.GONE, record.visibility)
        assertEquals(View.VISIBLE, bar.findViewById<View>(R.id.cl_bottombar).visibility)
        assertEquals(R.drawable.icon_voice_done, icon(R.id.iv_voice))
        // Stopping must also delete the recording, leaving no .wav in cacheDir.
        assertTrue(chat.cacheDir.listFiles()!!.none { it.name.endsWith(".wav") })
    }

    @Test
    fun deniedMicrophoneRestoresTheBar() {
        start(grantMicrophone = false)
        // Waits until Robolectric has recorded a permission request, then calls answerPermissions
        // with false.
        waitFor("the request") { shadowOf(chat).lastRequestedPermission != null }
        answerPermissions(chat, false)
        assertEquals("录音权限被拒绝,无法进行录音", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, record.visibility)
        assertEquals(View.VISIBLE, bar.findViewById<View>(R.id.cl_bottombar).visibility)
    }
}
