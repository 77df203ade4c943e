/*
 * Checks the history path end to end: server pages into the mb.a_2 store, the store into the
 * drawer's jb.f_2 list, and rename, delete, intents and bus events back out to the server, the
 * store and the screen. Most tests start from startWithHistory and read the drawer through titles.
 */
package com.valmevio.wudong

import android.content.Intent
import android.view.Gravity
import com.valmevio.wudong.bean.UserBean
import com.valmevio.wudong.bean.YTChatHistoryBean
import com.valmevio.wudong.bean.event.ClearChatHistoryEvent
import com.valmevio.wudong.bean.event.CloseDrawerViewEvent
import com.valmevio.wudong.bean.event.UpdateUserInfoEvent
import com.valmevio.wudong.ui.ChatActivity
import com.valmevio.wudong.util.MMKVUtil
import com.valmevio.wudong.ui.LoginActivity
import com.valmevio.wudong.weiget.RenameDialog
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HistoryTest : ChatScreenTest() {
    /**
     * Three conversations on the server, a stored token, and the chat started with pages of two until
     * all are stored; then the chat as it starts again (the drawer of the first start may hold a
     * store read taken while the pages were still arriving).
     */
    private fun startWithHistory(): ChatActivity {
        newServer()
        for (question in listOf("First", "Second", "Third")) {
            // Takes the text between "conversationId": and the next comma as the new
            // conversation's id.
            val id = post("api/question", """{"question":"$question"}""").substringAfter("\"conversationId\":").substringBefore(",")
            post("api/answer", """{"conversationId":$id,"question":"$question","answer":"About $question"}""")
        }
        val controller = Robolectric.buildActivity(ChatActivity::class.java)
        // Opens MMKVUtil before the token is written through tb.u_2, ahead of the activity's own
        // onCreate.
        MMKVUtil.init(controller.get())
        tb.u_2.authToken = "alice"
        // Sets the private pageSize by reflection before start, so the three conversations need
        // two pages: 2, then 1.
        ChatActivity::class.java.getDeclaredField("pageSize").apply { isAccessible = true }.setInt(controller.get(), 2)
        startChat(controller)
        waitFor("three stored entries") { mb.a_2.getChatHistoryList().size == 3 }
        return startChat()
    }

    private fun openDrawer(chat: ChatActivity) {
        passClickGuard()
        // binding.i opens the drawer, and settle lets its slide finish.
        chat.binding.i.performClick()
        settle(chat)
        waitFor("the drawer") { chat.binding.d.isDrawerOpen(Gravity.START) }
    }

    /** The drawer slides as it is drawn, which the test host doesn't do by itself. */
    private fun settle(chat: ChatActivity) {
        passClickGuard()
        // computeScroll moves the drawer's settling one step on.
        chat.binding.d.computeScroll()
    }

    /**
     * Reads the adapter's own list, so the titles reflect its data rather than what is drawn.
     */
    private fun titles(chat: ChatActivity) = (chat.binding.j.adapter as jb.f_2).list.map { it.title }

    @Test
    fun startStoresUserAndEveryHistoryPage() {
        val chat = startWithHistory()
        waitFor("the user") { tb.u_2.userInfo?.username == "User alice" }
        openDrawer(chat)
        // Newest first, matching the store's descending order by update time.
        waitFor("the drawer list") { titles(chat) == listOf("Third", "Second", "First") }
        // A fresh start shows the stored user's name in binding.p.
        assertEquals("User alice", startChat().binding.p.text.toString())
    }

    @Test
    fun renameAndDeleteReachServerStoreAndDrawer() {
        val chat = startWithHistory()
        openDrawer(chat)
        waitFor("the drawer list") { titles(chat).size == 3 }
        (chat.binding.j.findViewHolderForAdapterPosition(0) as jb.f_2.Holder).rename.performClick()
        val dialog = ShadowDialog.getLatestDialog() as RenameDialog
        dialog.input.setText("Renamed")
        (dialog.input.parent as android.view.ViewGroup).getChildAt(1).performClick()
        waitFor("the new name") { titles(chat)[0] == "Renamed" }
        // After the rename, row 1 holds Second, so deleting it leaves Renamed and First.
        chat.binding.j.findViewHolderForAdapterPosition(1)!!.let { (it as jb.f_2.Holder).delete.performClick() }
        waitFor("the deleted row") { titles(chat) == listOf("Renamed", "First") }

        val again = startChat()
        openDrawer(again)
        // A new start reads from the store, so both changes must have been written there.
        waitFor("the stored list") { titles(again) == listOf("Renamed", "First") }
    }

    @Test
    fun intentOpensConversationOrSignIn() {
        startWithHistory()
        val controller = Robolectric.buildActivity(ChatActivity::class.java)
        val chat = startChat(controller)
        // The extra reaches the running activity through newIntent.
        controller.newIntent(Intent().putExtra(ChatActivity.KEY_CONVERSATION_ID, 1))
        waitFor("the conversation") { chatRows(chat) == listOf("First", "About First") }

        controller.newIntent(Intent().putExtra(ChatActivity.KEY_IS_GO_TO_LOGIN_PAGE, true))
        assertEquals(LoginActivity::class.java.name, shadowOf(chat).nextStartedActivity.component!!.className)
        // The sign-in extra both starts LoginActivity and finishes the chat.
        assertTrue(chat.isFinishing)
    }

    @Test
    fun busEventsClearCloseAndUpdate() {
        val chat = startWithHistory()
        openDrawer(chat)
        waitFor("the drawer list") { titles(chat).size == 3 }
        EventBus.getDefault().post(ClearChatHistoryEvent())
        // Checked without waiting, so the clear event is handled on the posting thread.
        assertEquals(0, chat.binding.j.adapter!!.itemCount)
        EventBus.getDefault().post(CloseDrawerViewEvent())
        settle(chat)
        waitFor("the drawer to close") { !chat.binding.d.isDrawerOpen(Gravity.START) }
        EventBus.getDefault().post(UpdateUserInfoEvent(UserBean(username = "Bob")))
        // Also read straight after posting, with no wait.
        assertEquals("Bob", chat.binding.p.text.toString())
    }

    @Test
    fun storeInsertsNewUpdatesKnownAndSkipsEmptyPages() {
        newServer()
        startChat()
        // Worked case: ids 1 and 2 are inserted, then the second call updates 1 to a2 at time 3,
        // and the empty and null lists change nothing; id 1, now the newest, comes first.
        mb.a_2.insertOrUpdateChatHistoryList(listOf(YTChatHistoryBean(1, "a", 1), YTChatHistoryBean(2, "b", 2)))
        mb.a_2.insertOrUpdateChatHistoryList(listOf(YTChatHistoryBean(1, "a2", 3)))
        mb.a_2.insertOrUpdateChatHistoryList(emptyList())
        mb.a_2.insertOrUpdateChatHistoryList(null)
        assertEquals(listOf(YTChatHistoryBean(1, "a2", 3), YTChatHistoryBean(2, "b", 2)), mb.a_2.getChatHistoryList())
    }
}
