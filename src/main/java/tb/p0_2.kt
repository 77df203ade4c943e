/*
 * Saves the keyboard height under "height" in the "keyboard" preferences; apply writes it in the
 * background.
 */
package tb

import android.content.Context

object p0_2 {
    /** Stores the soft keyboard's last height. */
    fun setHeight(context: Context, height: Int) {
        context.getSharedPreferences("keyboard", Context.MODE_PRIVATE).edit().putInt("height", height).apply()
    }
}
