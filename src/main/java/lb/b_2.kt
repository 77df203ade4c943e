/*
 * Finds each view of the chat screen's layout once and keeps it as a typed field named after its
 * single-letter id.
 */
package lb

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.valmevio.wudong.R

/** View binding of layout/activity_chat.xml (ChatActivity). */
class b_2(val root: View) {
    /**
     * A missing id throws here, when the binding is built, because findViewById's result is
     * checked against the non-null type.
     */
    val b: View = root.findViewById(R.id.b)
    val c: View = root.findViewById(R.id.c)
    val d: DrawerLayout = root.findViewById(R.id.d)
    val e: View = root.findViewById(R.id.e)
    val f: View = root.findViewById(R.id.f)
    val g: View = root.findViewById(R.id.g)
    val h: ImageView = root.findViewById(R.id.h)
    val i: View = root.findViewById(R.id.i)
    val j: RecyclerView = root.findViewById(R.id.j)
    val k: SmartRefreshLayout = root.findViewById(R.id.k)
    val l: SmartRefreshLayout = root.findViewById(R.id.l)
    val m: RecyclerView = root.findViewById(R.id.m)
    val n: RecyclerView = root.findViewById(R.id.n)
    val o: View = root.findViewById(R.id.o)
    val p: TextView = root.findViewById(R.id.p)

    companion object {
        // With a null parent, the root's layout attributes from the XML are not applied until the
        // view is attached.
        fun inflate(inflater: LayoutInflater) = b_2(inflater.inflate(R.layout.activity_chat, null))
    }
}
