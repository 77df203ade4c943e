/*
 * Each request to the view model is one case of a sealed type, so a when over the cases can be
 * checked for completeness. Cases with data are data classes that compare by their fields; objects
 * carry nothing and exist only once.
 */
package ob

import com.valmevio.wudong.bean.GptMessageBean
import com.valmevio.wudong.bean.YTChatHistoryBean

/** What the chat screen asks of its view model (ac.m_2). */
sealed class a_2 {
    /** Ask the model: the new question, the messages sent with it, and the request's settings. */
    data class l_2(
        val content: String,
        val messages: List<GptMessageBean>,
        val temperature: Float,
        val model: String,
        val maxTokens: Int,
        val token: String,
        val conversationId: Int? = null
    ) : a_2()

    /** Register a question with the server; without a conversation id it opens a new one. */
    data class a_3(
        val fileList: ArrayList<String>,
        val fileType: String,
        val question: String,
        val conversationId: Int?,
        val model: String,
        val type: Int,
        val isSearch: Boolean,
        val isCreate: Boolean
    ) : a_2()

    /** Store a history entry. */
    data class t_2(val bean: YTChatHistoryBean) : a_2()

    /** One page of the history from the server. */
    data class j_2(val isPoll: Boolean, val pageNo: Int, val pageSize: Int) : a_2()

    /** The stored history. */
    object k_2 : a_2()

    /** One conversation's questions and answers. */
    data class i_2(val isRefresh: Boolean, val pageNo: Int, val pageSize: Int, val conversationId: Int) : a_2()

    /**
     * Holds a list position together with a conversation id, the same pair that pb.a_2.j_2
     * carries.
     */
    data class e_2(val position: Int, val conversationId: Int) : a_2()

    /**
     * Holds a title and a conversation id, the same values mb.a_2.rename takes.
     */
    data class s_2(val title: String, val conversationId: Int) : a_2()

    /** The user that a token belongs to. */
    data class q_2(val token: String) : a_2()

    /** Cancel the running answer. */
    object d_2 : a_2()
}
