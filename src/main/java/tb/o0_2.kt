/*
 * Adds a layout listener to the decor view that compares its height with the visible frame, and
 * calls the listener only when the shown state changes.
 */
package tb

import android.app.Activity
import android.graphics.Rect

/** Watches an activity's window for the soft keyboard showing and hiding. */
object o0_2 {
    interface a_2 {
        fun keyBoardShow(height: Int)
        fun keyBoardHide(height: Int)
    }

    fun setListener(activity: Activity, listener: a_2) {
        val root = activity.window.decorView
        var shown = false
        root.viewTreeObserver.addOnGlobalLayoutListener {
            val frame = Rect()
            root.getWindowVisibleDisplayFrame(frame)
            val height = root.height - frame.bottom
            // Counts as shown when the hidden part exceeds a fifth of the height: a view 2000 tall
            // with a frame bottom of 1200 hides 800, which is above 400.
            val isShown = height > root.height / 5
            if (isShown != shown) {
                shown = isShown
                if (isShown) listener.keyBoardShow(height) else listener.keyBoardHide(height)
            }
        }
    }
}
