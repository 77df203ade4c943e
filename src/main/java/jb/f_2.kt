/*
 * Holds its own copy of the history beans and builds each row in code as a title plus rename and
 * delete texts. setData, clear, addData and removeItem each change the list and then send the
 * matching notify call, so the RecyclerView stays in step with it. A click reads the row's
 * position at click time and passes the bean, that position and the clicked view to the single a_2
 * listener.
 */
package jb

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.valmevio.wudong.R
import com.valmevio.wudong.bean.YTChatHistoryBean

/** The history drawer's list: each conversation's title, with rename and delete. */
class f_2(private val context: Context) : RecyclerView.Adapter<f_2.Holder>() {
    /**
     * Every callback gets the bean, its adapter position when the click happened, and the text
     * view that was clicked.
     */
    interface a_2 {
        fun onItemClick(bean: YTChatHistoryBean, position: Int, view: View)
        fun onItemDelete(bean: YTChatHistoryBean, position: Int, view: View)
        fun onItemRename(bean: YTChatHistoryBean, position: Int, view: View)
    }

    class Holder(view: View, val title: TextView, val rename: TextView, val delete: TextView) : RecyclerView.ViewHolder(view)

    /**
     * Callers read this directly; a change made outside these methods sends no notify call.
     */
    val list = ArrayList<YTChatHistoryBean>()
    /**
     * While this is null, clicks do nothing.
     */
    private var listener: a_2? = null

    fun setListener(listener: a_2) {
        this.listener = listener
    }

    /**
     * Copies the entries, so later changes to data do not reach the adapter.
     */
    fun setData(data: List<YTChatHistoryBean>) {
        list.clear()
        list.addAll(data)
        notifyDataSetChanged()
    }

    fun clear() {
        list.clear()
        notifyDataSetChanged()
    }

    /** A new conversation goes to the top. */
    fun addData(bean: YTChatHistoryBean) {
        list.add(0, bean)
        notifyItemInserted(0)
    }

    fun removeItem(position: Int) {
        // An out-of-range position, such as -1, is ignored.
        if (position !in list.indices) return
        list.removeAt(position)
        notifyItemRemoved(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        // The title gets no text resource and takes the text colour; rename and delete get their
        // label and the accent colour.
        fun text(word: Int?) = TextView(context).apply {
            setPadding(16, 24, 16, 24)
            setTextColor(ContextCompat.getColor(context, if (word == null) R.color.text_color else R.color.accent))
            word?.let { setText(it) }
        }
        val title = text(null)
        val rename = text(R.string.rename)
        val delete = text(R.string.delete)
        val row = LinearLayout(context).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Width 0 with weight 1 lets the title take whatever space the two wrap-content
            // actions leave.
            addView(title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(rename)
            addView(delete)
        }
        return Holder(row, title, rename, delete)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.title.text = list[position].title
        holder.title.setOnClickListener { click(holder, it, a_2::onItemClick) }
        holder.rename.setOnClickListener { click(holder, it, a_2::onItemRename) }
        holder.delete.setOnClickListener { click(holder, it, a_2::onItemDelete) }
    }

    private fun click(holder: Holder, view: View, action: a_2.(YTChatHistoryBean, Int, View) -> Unit) {
        // Read at click time, not at bind time: after removeItem(0) the row bound at 1 reports 0,
        // and a row being removed reports -1, which the check below drops.
        val position = holder.bindingAdapterPosition
        // action is an a_2 member reference, called with the listener as its receiver.
        if (position in list.indices) listener?.action(list[position], position, view)
    }

    override fun getItemCount() = list.size
}
