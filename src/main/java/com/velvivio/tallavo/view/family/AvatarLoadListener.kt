/*
 * Crops an avatar bitmap to a centered square, rounds its corners and shows it in the avatar view
 * of a FamilySendMessage screen. A failed load is ignored. On success the listener also sets the
 * shadow background on that view, which the activity cleared before starting the load.
 */
package com.velvivio.tallavo.view.family

import android.graphics.Bitmap
import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.flyingwing.android.graphics.ImageProcessor
import com.flyingwing.android.graphics.ImageProcessor.OnLoadImageListener
import com.velvivio.tallavo.Global
import com.velvivio.tallavo.R

import kotlin.math.abs

class AvatarLoadListener (
    private val kind:Int,
    private val activity:FamilySendMessage) : OnLoadImageListener
{
    override fun onLoadImageComplete(
            result: Int,
            url: String?,
            bitmap: Bitmap?
    ) {
        // -1 は読み込み失敗
        if (result == -1 || bitmap == null) return
        // Half the difference between the sides is trimmed from each end of the longer side. For
        // example, 120x80 gives 20, so the crop runs from 20 to 100 across and from 0 to 80 down,
        // an 80x80 square.
        val nPadding = abs(bitmap.width - bitmap.height) shr 1
        activity.findViewById<ImageView>(R.id.img_message_contact_avatar).setImageBitmap(
                ImageProcessor.drawBitmapRoundRect(
                        bitmap,
                        if (bitmap.width > bitmap.height) nPadding else 0,
                        if (bitmap.height > bitmap.width) nPadding else 0,
                        bitmap.width - (if (bitmap.width > bitmap.height) nPadding else 0),
                        bitmap.height - (if (bitmap.height > bitmap.width) nPadding else 0),
                        bitmap.config,
                        Global.getRoundRadius(bitmap.width, bitmap.height)
                )
        )
        // The shadow is added only after a successful load, so a failed load leaves the view
        // without it.
        activity.findViewById<ImageView>(R.id.img_message_contact_avatar).background = ContextCompat.getDrawable(
            activity.findViewById<ImageView>(R.id.img_message_contact_avatar).context,R.drawable.circle_shadow_for_avatar)
    }
}
