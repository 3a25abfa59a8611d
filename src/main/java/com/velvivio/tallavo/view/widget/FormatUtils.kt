package com.velvivio.tallavo.view.widget

import java.util.Locale

object FormatUtils {

    /**
     * Turns 12 hex digits into the upper-case, colon-separated form, for example "001a2b3c4d5e"
     * into "00:1A:2B:3C:4D:5E".
     */
    fun toMacAddress(value: String): String {
        return value.uppercase(Locale.ROOT).chunked(2).joinToString(":")
    }
}
