package com.valmevio.wudong.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.valmevio.wudong.R

/**
 * A stand-in for the sign-in service, which is not rebuilt here: the typed text is stored as the
 * auth token, and the chat opens again and fetches that token's user.
 */
class LoginActivity : kb.a_2() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val token = EditText(this).apply { setHint(R.string.token_hint) }
        val login = Button(this).apply {
            setText(R.string.login)
            setOnClickListener {
                val text = token.text.toString().trim()
                if (text.isNotEmpty()) {
                    tb.u_2.authToken = text
                    startActivity(Intent(this@LoginActivity, ChatActivity::class.java))
                    finish()
                }
            }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
            addView(token)
            addView(login)
        })
    }
}
