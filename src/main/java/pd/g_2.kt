/*
 * Holds six views of the main screen's layout, found once from the inflated root; a missing id
 * throws when the binding is built.
 */
package pd

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.valmevio.wudong.R

/** View binding of layout/activity_main.xml (MainActivity). */
class g_2(val root: View) {
    val b: View = root.findViewById(R.id.b)
    val c: View = root.findViewById(R.id.c)
    val d: TextView = root.findViewById(R.id.d)
    val e: View = root.findViewById(R.id.e)
    val f: TextView = root.findViewById(R.id.f)
    val g: TextView = root.findViewById(R.id.g)

    companion object {
        // A null parent leaves the root's XML layout attributes unapplied until the view is
        // attached.
        fun inflate(inflater: LayoutInflater) = g_2(inflater.inflate(R.layout.activity_main, null))
    }
}
