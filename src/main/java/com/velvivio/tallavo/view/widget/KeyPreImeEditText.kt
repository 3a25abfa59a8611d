package com.velvivio.tallavo.view.widget

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import androidx.appcompat.widget.AppCompatEditText

/**
 * EditText that reports keys before the IME handles them, such as the back key that closes the
 * keyboard.
 */
class KeyPreImeEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {

    interface KeyImeChange {
        fun onKeyIme(keyCode: Int, event: KeyEvent?)
    }

    private var keyImeChangeListener: KeyImeChange? = null

    fun setKeyImeChangeListener(listener: KeyImeChange) {
        keyImeChangeListener = listener
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent?): Boolean {
        keyImeChangeListener?.onKeyIme(keyCode, event)
        return super.onKeyPreIme(keyCode, event)
    }
}
