package jb

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.valmevio.wudong.R
import com.valmevio.wudong.bean.RecommendBean

/** The suggested questions on the chat screen's home panel. */
class c_2 : RecyclerView.Adapter<c_2.Holder>() {
    interface a_2 {
        fun onItemClick(position: Int, bean: RecommendBean, view: View)
    }

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    private val list = ArrayList<RecommendBean>()
    private var listener: a_2? = null

    fun setListener(listener: a_2) {
        this.listener = listener
    }

    fun setData(data: List<RecommendBean>) {
        list.clear()
        list.addAll(data)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(TextView(parent.context).apply {
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setPadding(24, 24, 24, 24)
        setTextColor(ContextCompat.getColor(context, R.color.accent))
    })

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val bean = list[position]
        holder.text.text = bean.questTitle
        holder.text.setOnClickListener { listener?.onItemClick(holder.bindingAdapterPosition, bean, it) }
    }

    override fun getItemCount() = list.size
}
