package jb

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.valmevio.wudong.R
import com.valmevio.wudong.bean.ChatItemBean
import com.valmevio.wudong.bean.GptAnswerBean
import com.valmevio.wudong.bean.GptAnswerStreamBean
import com.valmevio.wudong.bean.GptMessageBean

/** The chat list: questions on the right, answers on the left. */
class b_2(private val context: Context) : RecyclerView.Adapter<b_2.Holder>() {
    private val list = ArrayList<ChatItemBean>()

    val isEmpty: Boolean get() = list.isEmpty()

    class Holder(val text: TextView) : RecyclerView.ViewHolder(FrameLayout(text.context).apply { addView(text) })

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val text = TextView(context).apply {
            setPadding(24, 16, 24, 16)
            setTextColor(if (viewType == ChatItemBean.TYPE_QUESTION) Color.WHITE else ContextCompat.getColor(context, R.color.text_color))
            setBackgroundColor(if (viewType == ChatItemBean.TYPE_QUESTION) ContextCompat.getColor(context, R.color.accent) else Color.WHITE)
        }
        val holder = Holder(text)
        holder.itemView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        text.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            if (viewType == ChatItemBean.TYPE_QUESTION) Gravity.END else Gravity.START).apply { setMargins(16, 8, 16, 8) }
        return holder
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.text.text = list[position].content
    }

    override fun getItemViewType(position: Int) = list[position].type

    override fun getItemCount() = list.size

    fun clear() {
        list.clear()
        notifyDataSetChanged()
    }

    fun addData(items: List<ChatItemBean>) {
        val start = list.size
        list.addAll(items)
        notifyItemRangeInserted(start, items.size)
    }

    fun addData(question: String) = addData(listOf(ChatItemBean(ChatItemBean.TYPE_QUESTION, question)))

    fun addData(bean: GptAnswerBean) = addData(listOf(ChatItemBean(ChatItemBean.TYPE_ANSWER, bean.content, bean.id)))

    /** Appends a streamed piece to the answer it belongs to, or starts that answer. */
    fun addOrUpdateData(bean: GptAnswerStreamBean) {
        val last = list.lastOrNull()
        if (last != null && last.type == ChatItemBean.TYPE_ANSWER && last.id != null && last.id == bean.id) {
            last.content += bean.content
            notifyItemChanged(list.size - 1)
        } else {
            addData(listOf(ChatItemBean(ChatItemBean.TYPE_ANSWER, bean.content, bean.id)))
        }
    }

    /** The messages for the model: this chat's questions and answers so far, then the new question. */
    fun getAskQuestionList(content: String): List<GptMessageBean> =
        list.map { GptMessageBean(if (it.type == ChatItemBean.TYPE_QUESTION) "user" else "assistant", it.content) } +
            GptMessageBean("user", content)
}
