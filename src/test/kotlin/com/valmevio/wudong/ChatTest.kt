/*
 * Runs two chat flows against a fresh server: asking twice in one conversation before starting
 * another, and stopping an answer while it is still running.
 */
package com.valmevio.wudong

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatTest : ChatScreenTest() {
    @Test
    fun askTwiceThenNewChatOpensSecondConversation() {
        newServer()
        val chat = startChat()
        ask(chat, "Why is the sky blue?")
        // The answer counts as done once row 1 holds the full reply and the fragment no longer
        // reports a request in flight.
        waitFor("the first answer") { chatRows(chat).getOrNull(1)?.endsWith("1 messages.") == true && !chat.emotionMainFragment.isRequesting }
        assertEquals("", chat.emotionMainFragment.view!!.findViewById<android.widget.EditText>(R.id.et_input).text.toString())
        assertEquals(View.VISIBLE, chat.binding.b.visibility)
        waitFor("the drawer entry") { chat.binding.j.adapter!!.itemCount == 1 }

        ask(chat, "And at sunset?")
        waitFor("the second answer") { chatRows(chat).size == 4 && !chat.emotionMainFragment.isRequesting }
        // The expected count rises from 1 to 3, so the second request carries the first question
        // and answer as well.
        assertEquals("You asked: \"And at sunset?\". I received 3 messages.", chatRows(chat)[3])
        // Still one drawer entry, because the second question joined the first conversation.
        assertEquals(1, chat.binding.j.adapter!!.itemCount)

        // Clicking binding.g is expected to empty list m and show view c.
        chat.binding.g.performClick()
        assertEquals(0, chat.binding.m.adapter!!.itemCount)
        assertEquals(View.VISIBLE, chat.binding.c.visibility)
        ask(chat, "Something else")
        waitFor("a second conversation") { chat.binding.j.adapter!!.itemCount == 2 }
    }

    @Test
    fun sendButtonStopsRunningAnswer() {
        newServer()
        val chat = startChat()
        ask(chat, "Tell me a long story")
        waitFor("the answer to start") { chatRows(chat).size == 2 }
        assertTrue(chat.emotionMainFragment.isRequesting)
        passClickGuard()
        // The send button acts as stop while isRequesting is true.
        chat.emotionMainFragment.view!!.findViewById<View>(R.id.iv_talk).performClick()
        waitFor("a new input bar") { chat.emotionMainFragment.view != null }
        assertFalse(chat.emotionMainFragment.isRequesting)
        Thread.sleep(600)
        waitFor("the list to settle") { true }
        // Even after the wait, row 1 must not end the way a finished reply does.
        assertFalse(chatRows(chat)[1].endsWith("messages."))
        // The new input bar takes the old one's place; Back leaves the screen, not an empty bar.
        assertEquals(0, chat.supportFragmentManager.backStackEntryCount)
        chat.onBackPressedDispatcher.onBackPressed()
        assertTrue(chat.isFinishing)
    }
}
