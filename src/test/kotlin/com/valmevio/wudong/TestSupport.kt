/*
 * Shared helpers for the Robolectric tests. newServer writes the server's URL into the
 * wudong.base.url property, which post reads, and the tests call it before starting a screen.
 * startChat records each controller in startedChats, which ChatScreenTest clears before each test
 * and closes after it.
 */
package com.valmevio.wudong

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.valmevio.wudong.ui.ChatActivity
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.StubServer

/** A new, empty stand-in server; the app's base-URL setting points at it. */
fun newServer(): StubServer =
    StubServer.start(0).also { System.setProperty("wudong.base.url", "http://localhost:${it.port}/") }

/** A call to the stand-in server, as the app would make it. */
fun post(path: String, json: String): String {
    val connection = java.net.URL(System.getProperty("wudong.base.url") + path).openConnection() as java.net.HttpURLConnection
    connection.requestMethod = "POST"
    connection.doOutput = true
    connection.outputStream.use { it.write(json.toByteArray()) }
    // HttpURLConnection throws from inputStream when the status is 400 or above, so post returns
    // only the bodies of successful replies.
    return connection.inputStream.bufferedReader().use { it.readText() }
}

/** Runs the main looper until [done] holds, while the app's background work goes on. */
fun waitFor(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        // Each pass runs whatever is due on the main looper, then sleeps 10 ms so background
        // threads can post their results.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** The texts a person sees on screen, in order. */
fun visibleTexts(view: View): List<String> = when {
    // isShown is false when the view or any ancestor is hidden or detached, so that subtree adds
    // nothing; blank texts are dropped, so TextViews "0", " " and "Even" give ["0", "Even"].
    !view.isShown -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
    view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
    else -> emptyList()
}

/** Lets more than the input bar's 500 ms single-click guard pass. */
fun passClickGuard() {
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600))
}

/** The chat screens started so far. */
val startedChats = mutableListOf<ActivityController<ChatActivity>>()

/** Tests that start chat screens: each test's screens are closed after it, so none of their work reaches the next test. */
abstract class ChatScreenTest {
    // startedChats is a top-level list shared by all test classes, so it is emptied first and then
    // holds only this test's screens.
    @Before
    fun forgetOtherScreens() = startedChats.clear()

    @After
    fun closeScreens() = startedChats.forEach { it.pause().stop().destroy() }
}

/** Starts the chat screen with its input bar in place. */
fun startChat(controller: ActivityController<ChatActivity> = Robolectric.buildActivity(ChatActivity::class.java)): ChatActivity {
    startedChats += controller
    val chat = controller.setup().get()
    waitFor("the input bar") { chat.emotionMainFragment.view != null }
    return chat
}

/** Types [text] into the input bar and taps send. */
fun ask(chat: ChatActivity, text: String) {
    passClickGuard()
    val bar = chat.emotionMainFragment.view!!
    bar.findViewById<TextView>(R.id.et_input).setText(text)
    bar.findViewById<View>(R.id.iv_talk).performClick()
}

/** The chat list's questions and answers. */
fun chatRows(chat: ChatActivity) = (chat.binding.m.adapter as jb.b_2).getAskQuestionList("").dropLast(1).map { it.content }
