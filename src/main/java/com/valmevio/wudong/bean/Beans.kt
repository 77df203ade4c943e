package com.valmevio.wudong.bean

data class RecommendBean(val questTitle: String? = null)

data class UserBean(val id: String? = null, val username: String? = null, val avatar: String? = null)

data class MenuBean(val type: String? = null, val name: String? = null)

open class ChatHistoryItemBean

data class YTChatHistoryBean(
    val conversationId: Int = 0,
    val title: String? = null,
    val updateTime: Long = 0
) : ChatHistoryItemBean()

data class ChatHistoryListBean(val hasMore: Boolean? = null, val items: List<YTChatHistoryBean>? = null)

/** The server's answer to a registered question. */
data class AddQuestionBean(val conversationId: Int? = null, val title: String? = null, val updateTime: Long = 0) {
    fun convertTo(): YTChatHistoryBean? = conversationId?.let { YTChatHistoryBean(it, title, updateTime) }
}

data class ChatDetailItemBean(val question: String? = null, val answer: String? = null)

data class ChatDetailBean(
    val conversationId: Int = 0,
    val title: String? = null,
    val items: List<ChatDetailItemBean>? = null,
    val hasMore: Boolean? = null
)

/** One row of the chat list: a question or an answer (answers keep the model's reply id). */
data class ChatItemBean(val type: Int, var content: String, val id: String? = null) {
    companion object {
        const val TYPE_QUESTION = 0
        const val TYPE_ANSWER = 1

        fun copyFromChatDetailItemBean(bean: ChatDetailBean): List<ChatItemBean> =
            bean.items.orEmpty().flatMap { item ->
                listOfNotNull(
                    item.question?.let { ChatItemBean(TYPE_QUESTION, it) },
                    item.answer?.let { ChatItemBean(TYPE_ANSWER, it) }
                )
            }
    }
}

/** One message sent to the model: role "user" or "assistant". */
data class GptMessageBean(val role: String, val content: String)

data class GptAnswerBean(val id: String? = null, val content: String = "")

/** One streamed piece of an answer; pieces with the same id make one answer. */
data class GptAnswerStreamBean(val id: String? = null, val content: String = "")
