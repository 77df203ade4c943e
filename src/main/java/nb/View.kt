/*
 * View helpers: a click listener guarded for 500 ms, and short setters for the three visibility
 * states.
 */
package nb

import android.os.SystemClock
import android.view.View

/** A click listener that ignores a second click within 500 ms. */
fun View.setOnSingleClickListener(listener: (View) -> Unit) {
    // Kept separately for each listener; -1 lets the first click through. Clicks at 1000, 1300 and
    // 1600 ms run the first and the third, because a dropped click leaves last unchanged.
    var last = -1L
    setOnClickListener { view ->
        val now = SystemClock.elapsedRealtime()
        if (last < 0 || now - last >= 500) {
            last = now
            listener(view)
        }
    }
}

fun gone(view: View) {
    view.visibility = View.GONE
}

fun visible(view: View) {
    view.visibility = View.VISIBLE
}

fun invisible(view: View) {
    view.visibility = View.INVISIBLE
}
