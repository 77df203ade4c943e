package com.valmevio.wudong.ui

interface DialogFragmentListener {
    /** [send] tells whether the text is to be sent at once. */
    fun onDismiss(send: Boolean, tx: String)
}
