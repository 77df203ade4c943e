/*
 * Starts a StubServer and a chat screen, prints the chat screen's visible texts and requires only
 * that they include the two listed strings. It then sets up MainActivity, waits for "Even" and
 * prints that screen's texts without asserting anything further.
 */
package com.valmevio.wudong

import com.valmevio.wudong.ui.MainActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The app's start in its host: the chat screen, then the counter screen, each printed as a person sees it. */
@RunWith(RobolectricTestRunner::class)
class StartTest : ChatScreenTest() {
    @Test
    fun startShowsChatThenCounter() {
        newServer()
        val chat = startChat()
        val chatTexts = visibleTexts(chat.window.decorView)
        println("ChatActivity shows: $chatTexts")
        assertTrue(chatTexts.containsAll(listOf("Explain how a rainbow forms", "Ask anything")))

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("the counter") { visibleTexts(main.window.decorView).contains("Even") }
        println("MainActivity shows: ${visibleTexts(main.window.decorView)}")
    }
}
