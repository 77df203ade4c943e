package com.valmevio.wudong.weiget

import android.app.Dialog
import android.content.Context
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.valmevio.wudong.R

/** Asks for a conversation's new name. */
class RenameDialog(context: Context, private val listener: RenameListener) : Dialog(context) {
    interface RenameListener {
        fun onRename(newName: String)
    }

    val input = EditText(context).apply { setHint(R.string.rename) }

    init {
        setTitle(R.string.rename)
        val ok = Button(context).apply {
            setText(R.string.ok)
            setOnClickListener {
                listener.onRename(input.text.toString().trim())
                dismiss()
            }
        }
        setContentView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
            addView(input)
            addView(ok)
        })
    }
}
