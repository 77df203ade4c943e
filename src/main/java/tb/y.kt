/*
 * Holds a mutable model name that starts as ChatActivity.GPT_MODEL.
 */
package tb

import com.valmevio.wudong.ui.ChatActivity

object y {
    /** The model that questions are registered with. */
    var currentModel: String = ChatActivity.GPT_MODEL
}
