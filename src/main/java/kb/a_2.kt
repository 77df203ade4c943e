/*
 * Opens MMKVUtil and the mb.a_2 store before any other setup, and colours the status bar from the
 * overridable barColor. It also owns a coroutine scope that lives until onDestroy.
 */
package kb

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.valmevio.wudong.R
import com.valmevio.wudong.util.MMKVUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/** The app's base activity: opens the stores, colours the status bar, runs coroutines on the main thread. */
open class a_2 : AppCompatActivity() {
    /**
     * Holds the simple name of the runtime subclass, not of a_2.
     */
    val TAG: String = javaClass.simpleName
    /**
     * SupervisorJob stops one failing child from cancelling the others; Main.immediate runs work
     * at once when the caller is already on the main thread.
     */
    val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Opened before super.onCreate, so fragments restored there can already read the stores.
        MMKVUtil.init(this)
        mb.a_2.init(this)
        super.onCreate(savedInstanceState)
        window.statusBarColor = ContextCompat.getColor(this, barColor())
    }

    open fun barColor(): Int = R.color.bg_color

    fun showToast(msg: String?) {
        if (!msg.isNullOrEmpty()) Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        // Stops every coroutine still running in the scope when the activity is destroyed.
        coroutineScope.cancel()
        super.onDestroy()
    }
}
