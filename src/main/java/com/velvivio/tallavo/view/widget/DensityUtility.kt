package com.velvivio.tallavo.view.widget

import android.content.Context

/**
 * Conversions between density-independent pixels and screen pixels.
 */
object DensityUtility {

    /**
     * Rounds to the nearest pixel, so 48 dp at density 2.625 gives 126 px.
     */
    fun DP2Pixel(context: Context, dp: Float): Int {
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }

    fun getScreenWidthPx(context: Context): Int {
        return context.resources.displayMetrics.widthPixels
    }
}
