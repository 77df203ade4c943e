package com.valmevio.wudong.ui

import android.os.Bundle
import android.widget.TextView
import com.valmevio.wudong.R

/** The settings page: a plain page for now. */
class SettingActivity : kb.a_2() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply {
            setText(R.string.settings)
            setPadding(32, 32, 32, 32)
        })
    }
}
