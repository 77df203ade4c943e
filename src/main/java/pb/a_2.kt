/*
 * Replies to the screen as one sealed type. The cases without data are singletons; the others
 * carry beans, texts or flags, and several of these are nullable for replies that may lack a
 * value.
 */
package pb

import com.valmevio.wudong.bean.AddQuestionBean
import com.valmevio.wudong.bean.ChatDetailBean
import com.valmevio.wudong.bean.ChatHistoryListBean
import com.valmevio.wudong.bean.GptAnswerBean
import com.valmevio.wudong.bean.GptAnswerStreamBean
import com.valmevio.wudong.bean.UserBean
import com.valmevio.wudong.bean.YTChatHistoryBean

/** What the view model (ac.m_2) tells the chat screen. */
sealed class a_2 {
    object b_2 : a_2()
    object e0_2 : a_2()
    data class f0_2(val msg: String?) : a_2()
    data class g_2(val isRefresh: Boolean, val bean: ChatDetailBean) : a_2()
    data class h_2(val isPoll: Boolean, val bean: ChatHistoryListBean?) : a_2()
    data class l_2(val bean: GptAnswerBean) : a_2()
    data class n_2(val bean: GptAnswerStreamBean) : a_2()
    object o_2 : a_2()
    data class m_2(val message: String?) : a_2()
    data class p_2(val text: String) : a_2()
    object d_2 : a_2()
    /**
     * Carries the same position and conversation id pair as ob.a_2.e_2.
     */
    data class j_2(val position: Int, val conversationId: Int) : a_2()
    data class e_2(val text: String) : a_2()
    data class f_2(val msg: String?) : a_2()
    data class d0_2(val user: UserBean?) : a_2()
    data class i_2(val list: List<YTChatHistoryBean>) : a_2()
    /**
     * isCreate matches the flag of the same name in ob.a_2.a_3.
     */
    data class c_2(val isCreate: Boolean, val bean: AddQuestionBean?) : a_2()
    data class u_2(val bean: YTChatHistoryBean) : a_2()
}
