/*
 * Turns a loaded bitmap into a rounded avatar on a feed row when an image load finishes. The host
 * passed in is cast to FragHome.FeedViewHolder, and its infoImage view receives the result. Every
 * mode from 0 to 9 runs the same steps. First the longer side of the bitmap is trimmed by half the
 * size difference. Then the bitmap is drawn with rounded corners, set on infoImage, and given the
 * circle_shadow_for_avatar background. Any other mode throws NullPointerException.
 */
package com.velvivio.tallavo.view.fragment

import android.graphics.Bitmap
import androidx.core.content.ContextCompat
import com.flyingwing.android.graphics.ImageProcessor
import com.velvivio.tallavo.Global
import com.velvivio.tallavo.R
import kotlin.math.abs

/**
 * The mode is only read when a load completes, so a wrong host type or mode goes unnoticed until
 * then; host is kept as Any and cast inside each case.
 */
class AvatarLoadListener(val mode : Int, val host : Any) : ImageProcessor.OnLoadImageListener {
    /**
     * The path is not used; only resultCode and bitmap decide whether the view changes.
     */
    override fun onLoadImageComplete(resultCode: Int, path: String?, bitmap: Bitmap?) {
        // The ten branches are identical, so any change to the avatar drawing has to be made in
        // each one to keep all modes alike.
        when (mode) {
            0 -> {
                // A resultCode of -1 or a null bitmap leaves infoImage and its background exactly
                // as they were.
                if (resultCode != -1 && bitmap != null) {
                    // The offset is half the difference between the sides, since shr 1 halves the
                    // non-negative result of abs. For a 300x200 bitmap it is 100 shr 1 = 50, so
                    // the values passed are 50, 0, 250 and 200: the offset is applied only along
                    // the wider side.
                    val offset : Int = abs(bitmap.width - bitmap.height) shr 1
                    (host as FragHome.FeedViewHolder).infoImage.setImageBitmap (
                        ImageProcessor.drawBitmapRoundRect(
                            bitmap,
                            if (bitmap.width > bitmap.height) offset else 0,
                            if (bitmap.height > bitmap.width) offset else 0,
                            bitmap.width - if (bitmap.width > bitmap.height) offset else 0,
                            bitmap.height - if (bitmap.height > bitmap.width) offset else 0,
                            bitmap.config,
                            Global.getRoundRadius(bitmap.width, bitmap.height)
                        )
                    )
                    // The background is set only after the image, and only on success, so a failed
                    // load never shows the shadow without an avatar.
                    host.infoImage.background = ContextCompat.getDrawable(host.infoImage.context, R.drawable.circle_shadow_for_avatar)
                }
            }
            1 -> {
                // The same checks as mode 0: nothing happens unless the load succeeded and a
                // bitmap arrived.
                if (resultCode != -1 && bitmap != null) {
                    // For a portrait 200x300 bitmap the offset is again 50, and the values passed
                    // become 0, 50, 200 and 250, so now the height side is trimmed.
                    val offset : Int = abs(bitmap.width - bitmap.height) shr 1
                    (host as FragHome.FeedViewHolder).infoImage.setImageBitmap (
                        ImageProcessor.drawBitmapRoundRect(
                            bitmap,
                            if (bitmap.width > bitmap.height) offset else 0,
                            if (bitmap.height > bitmap.width) offset else 0,
                            bitmap.width - if (bitmap.width > bitmap.height) offset else 0,
                            bitmap.height - if (bitmap.height > bitmap.width) offset else 0,
                            bitmap.config,
                            Global.getRoundRadius(bitmap.width, bitmap.height)
                        )
                    )
                    // The drawable is loaded with the view's own context, so this works from the
                    // listener without a separate context field.
                    host.infoImage.background = ContextCompat.getDrawable(host.infoImage.context, R.drawable.circle_shadow_for_avatar)
                }
            }
            2 -> {
                if (resultCode != -1 && bitmap != null) {
                    // For a square bitmap the offset is 0 and all four values are 0, 0, width and
                    // height, so the full bitmap is used.
                    val offset : Int = abs(bitmap.width - bitmap.height) shr 1
                    (host as FragHome.FeedViewHolder).infoImage.setImageBitmap (
                        ImageProcessor.drawBitmapRoundRect(
                            bitmap,
                            if (bitmap.width > bitmap.height) offset else 0,
                            if (bitmap.height > bitmap.width) offset else 0,
                            bitmap.width - if (bitmap.width > bitmap.height) offset else 0,
                            bitmap.height - if (bitmap.height > bitmap.width) offset else 0,
                            bitmap.config,
                            Global.getRoundRadius(bitmap.width, bitmap.height)
                        )
                    )
                    // The shadow drawable is fetched again on every completed load rather than
                    // cached.
                    host.infoImage.background = ContextCompat.getDrawable(host.infoImage.context, R.drawable.circle_shadow_for_avatar)
                }
            }
            3 -> {
                if (resultCode != -1 && bitmap != null) {
                    // With an odd difference, e.g. 301x200, the offset is 101 shr 1 = 50, so the
                    // values passed are 50, 0, 251 and 200.
                    val offset : Int = abs(bitmap.width - bitmap.height) shr 1
                    (host as FragHome.FeedViewHolder).infoImage.setImageBitmap (
                        ImageProcessor.drawBitmapRoundRect(
                            bitmap,
                            if (bitmap.width > bitmap.height) offset else 0,
                            if (bitmap.height > bitmap.width) offset else 0,
                            bitmap.width - if (bitmap.width > bitmap.height) offset else 0,
                            bitmap.height - if (bitmap.height > bitmap.width) offset else 0,
                            bitmap.config,
                            Global.getRoundRadius(bitmap.width, bitmap.height)
                        )
                    )
                    // If host is not a FeedViewHolder, the cast above throws ClassCastException
                    // before this line is reached.
                    host.infoImage.background = ContextCompat.getDrawable(host.infoImage.context, R.drawable.circle_shadow_for_avatar)
                }
            }
            4 -> {
                if (resultCode != -1 && bitmap != null) {
                    // The radius comes from Global.getRoundRadius with the untrimmed width and
                    // height, not the trimmed sizes.
                    val offset : Int = abs(bitmap.width - bitmap.height) shr 1
                    (host as FragHome.FeedViewHolder).infoImage.setImageBitmap (
                        ImageProcessor.drawBitmapRoundRect(
                            bitmap,
                            if (bitmap.width > bitmap.height) offset else 0,
                            if (bitmap.height > bitmap.width) offset else 0,
                            bitmap.width - if (bitmap.width > bitmap.height) offset else 0,
                            bitmap.height - if (bitmap.height > bitmap.width) offset else 0,
                            bitmap.config,
                            Global.getRoundRadius(bitmap.width, bitmap.height)
                        )
                    )
                    // The background replaces any drawable infoImage had before.
                    host.infoImage.background = ContextCompat.getDrawable(host.infoImage.context, R.drawable.circle_shadow_for_avatar)
                }
            }
            5 -> {
                if (resultCode != -1 && bitmap != null) {
                    // The bitmap config is passed through unchanged, so the rounded copy uses the
                    // same pixel format as the loaded image.
                    val offset : Int = abs(bitmap.width - bitmap.height) shr 1
                    (host as FragHome.FeedViewHolder).infoImage.setImageBitmap (
                        ImageProcessor.drawBitmapRoundRect(
                            bitmap,
                            if (bitmap.width > bitmap.height) offset else 0,
                            if (bitmap.height > bitmap.width) offset else 0,
                            bitmap.width - if (bitmap.width > bitmap.height) offset else 0,
                            bitmap.height - if (bitmap.height > bitmap.width) offset else 0,
                            bitmap.config,
                            Global.getRoundRadius(bitmap.width, bitmap.height)
                        )
                    )
                    host.infoImage.background = ContextCompat.getDrawable(host.infoImage.context, R.drawable.circle_shadow_for_avatar)
                }
            }
            6 -> {
                if (resultCode != -1 && bitmap != null) {
                    // The offset is computed once and reused for both axes; the comparisons choose
                    // which axis gets it.
                    val offset : Int = abs(bitmap.width - bitmap.height) shr 1
                    (host as FragHome.FeedViewHolder).infoImage.setImageBitmap (
                        ImageProcessor.drawBitmapRoundRect(
                            bitmap,
                            if (bitmap.width > bitmap.height) offset else 0,
                            if (bitmap.height > bitmap.width) offset else 0,
                            bitmap.width - if (bitmap.width > bitmap.height) offset else 0,
                            bitmap.height - if (bitmap.height > bitmap.width) offset else 0,
                            bitmap.config,
                            Global.getRoundRadius(bitmap.width, bitmap.height)
                        )
                    )
                    host.infoImage.background = ContextCompat.getDrawable(host.infoImage.context, R.drawable.circle_shadow_for_avatar)
                }
            }
            7 -> {
                if (resultCode != -1 && bitmap != null) {
                    // Equal sides make both comparisons false, so no offset is used on either
                    // axis.
                    val offset : Int = abs(bitmap.width - bitmap.height) shr 1
                    (host as FragHome.FeedViewHolder).infoImage.setImageBitmap (
                        ImageProcessor.drawBitmapRoundRect(
                            bitmap,
                            if (bitmap.width > bitmap.height) offset else 0,
                            if (bitmap.height > bitmap.width) offset else 0,
                            bitmap.width - if (bitmap.width > bitmap.height) offset else 0,
                            bitmap.height - if (bitmap.height > bitmap.width) offset else 0,
                            bitmap.config,
                            Global.getRoundRadius(bitmap.width, bitmap.height)
                        )
                    )
                    host.infoImage.background = ContextCompat.getDrawable(host.infoImage.context, R.drawable.circle_shadow_for_avatar)
                }
            }
            8 -> {
                if (resultCode != -1 && bitmap != null) {
                    // The same trimming and rounding as mode 0, with no mode-specific arguments.
                    val offset : Int = abs(bitmap.width - bitmap.height) shr 1
                    (host as FragHome.FeedViewHolder).infoImage.setImageBitmap (
                        ImageProcessor.drawBitmapRoundRect(
                            bitmap,
                            if (bitmap.width > bitmap.height) offset else 0,
                            if (bitmap.height > bitmap.width) offset else 0,
                            bitmap.width - if (bitmap.width > bitmap.height) offset else 0,
                            bitmap.height - if (bitmap.height > bitmap.width) offset else 0,
                            bitmap.config,
                            Global.getRoundRadius(bitmap.width, bitmap.height)
                        )
                    )
                    host.infoImage.background = ContextCompat.getDrawable(host.infoImage.context, R.drawable.circle_shadow_for_avatar)
                }
            }
            9 -> {
                if (resultCode != -1 && bitmap != null) {
                    // Mode 9 is the last handled value; anything above it, or below 0, reaches the
                    // else branch and throws.
                    val offset : Int = abs(bitmap.width - bitmap.height) shr 1
                    (host as FragHome.FeedViewHolder).infoImage.setImageBitmap (
                        ImageProcessor.drawBitmapRoundRect(
                            bitmap,
                            if (bitmap.width > bitmap.height) offset else 0,
                            if (bitmap.height > bitmap.width) offset else 0,
                            bitmap.width - if (bitmap.width > bitmap.height) offset else 0,
                            bitmap.height - if (bitmap.height > bitmap.width) offset else 0,
                            bitmap.config,
                            Global.getRoundRadius(bitmap.width, bitmap.height)
                        )
                    )
                    host.infoImage.background = ContextCompat.getDrawable(host.infoImage.context, R.drawable.circle_shadow_for_avatar)
                }
            }
            else -> throw NullPointerException()
        }
    }
}
