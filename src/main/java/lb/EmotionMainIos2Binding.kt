/*
 * Finds the input bar's views once from an inflated root and keeps them as typed fields. The
 * bottom-bar views sit in a nested BottomBar class that searches the same root.
 */
package lb

import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.valmevio.wudong.R
import com.valmevio.wudong.weiget.IOSRecordAnimatedView

/** View binding of layout/emotion_main_ios2.xml (the chat screen's input bar). */
class EmotionMainIos2Binding(val root: View) {
    val bottomBar = BottomBar(root)
    val ravRecord: IOSRecordAnimatedView = root.findViewById(R.id.rav_record)

    /**
     * Each lookup assigns a platform type to a non-null property, so a missing id throws as soon
     * as the binding is built.
     */
    class BottomBar(root: View) {
        val clBottombar: View = root.findViewById(R.id.cl_bottombar)
        val clEditBar: View = root.findViewById(R.id.cl_edit_bar)
        val ivEditBarClose: View = root.findViewById(R.id.iv_edit_bar_close)
        val tvInput: TextView = root.findViewById(R.id.tv_input)
        val etInput: EditText = root.findViewById(R.id.et_input)
        val ivVoice: ImageView = root.findViewById(R.id.iv_voice)
        val ivExpand: View = root.findViewById(R.id.iv_expand)
        val ivTalk: ImageView = root.findViewById(R.id.iv_talk)
        val ivUpload: ImageView = root.findViewById(R.id.iv_upload)
    }

    companion object {
        /**
         * Inflating with a null parent leaves the root's XML layout attributes unapplied until the
         * view is attached.
         */
        fun inflate(inflater: LayoutInflater) = EmotionMainIos2Binding(inflater.inflate(R.layout.emotion_main_ios2, null))
    }
}
