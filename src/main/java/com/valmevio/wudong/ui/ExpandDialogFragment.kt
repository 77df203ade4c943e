package com.valmevio.wudong.ui

import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment
import com.valmevio.wudong.R

/** A large editor for the input bar's text; it hands the text back when it closes. */
class ExpandDialogFragment(private val text: String) : DialogFragment() {
    private var listener: DialogFragmentListener? = null
    private var send = false
    lateinit var editText: EditText

    fun setListener(listener: DialogFragmentListener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        editText = EditText(requireContext()).apply {
            setText(text)
            minLines = 8
            gravity = Gravity.TOP
        }
        val sendButton = Button(requireContext()).apply {
            setText(R.string.send)
            setOnClickListener {
                send = true
                dismiss()
            }
        }
        return LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            addView(editText)
            addView(sendButton)
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener?.onDismiss(send, editText.text.toString())
    }
}
