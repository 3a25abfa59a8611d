package com.velvivio.tallavo.view.settings.profile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView

import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.engine.ImageEngine
import com.luck.picture.lib.listener.OnImageCompleteCallback
import com.luck.picture.lib.tools.MediaUtils
import com.luck.picture.lib.widget.longimage.ImageSource
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView

import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.Executors

/**
 * PictureSelector image engine that decodes with BitmapFactory, scaled down to the requested size,
 * on one background thread (so the last request for a view is the one it shows).
 */
class GlideEngine : ImageEngine {

    override fun loadImage(context: Context, url: String, imageView: ImageView) {
        load(context, url, imageView, PREVIEW_SIZE)
    }

    /**
     * Long images go to the tiling view, which loads them itself; others are decoded into
     * imageView.
     */
    override fun loadImage(context: Context, url: String, imageView: ImageView,
                           longImageView: SubsamplingScaleImageView?, callback: OnImageCompleteCallback?) {
        callback?.onShowLoading()
        executor.execute {
            val bounds = BitmapFactory.Options()
            bounds.inJustDecodeBounds = true
            open(context, url).use { BitmapFactory.decodeStream(it, null, bounds) }
            val isLong = longImageView != null && MediaUtils.isLongImg(bounds.outWidth, bounds.outHeight)
            val bitmap = if (isLong) null else decode(context, url, PREVIEW_SIZE)
            mainHandler.post {
                callback?.onHideLoading()
                longImageView?.visibility = if (isLong) View.VISIBLE else View.GONE
                imageView.visibility = if (isLong) View.GONE else View.VISIBLE
                if (isLong) {
                    longImageView!!.setImage(ImageSource.uri(toUri(url)))
                } else {
                    imageView.setImageBitmap(bitmap)
                }
            }
        }
    }

    override fun loadFolderImage(context: Context, url: String, imageView: ImageView) {
        load(context, url, imageView, THUMBNAIL_SIZE)
    }

    override fun loadGridImage(context: Context, url: String, imageView: ImageView) {
        load(context, url, imageView, THUMBNAIL_SIZE)
    }

    private fun load(context: Context, url: String, imageView: ImageView, size: Int) {
        executor.execute {
            val bitmap = decode(context, url, size)
            mainHandler.post { imageView.setImageBitmap(bitmap) }
        }
    }

    companion object {
        private const val THUMBNAIL_SIZE = 200
        private const val PREVIEW_SIZE = 1080

        private val executor = Executors.newSingleThreadExecutor()
        private val mainHandler = Handler(Looper.getMainLooper())

        // PictureSelector hands over content:// URIs on Android 10 and later, file paths before.
        private fun toUri(url: String): Uri =
                if (PictureMimeType.isContent(url) || url.startsWith("file://")) Uri.parse(url) else Uri.fromFile(File(url))

        private fun open(context: Context, url: String) =
                try { context.contentResolver.openInputStream(toUri(url)) } catch (e: FileNotFoundException) { null } catch (e: SecurityException) { null }

        // Doubles the sample size while both sides would stay at least size; null when the data does
        // not decode.
        private fun decode(context: Context, url: String, size: Int): Bitmap? {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            open(context, url).use { BitmapFactory.decodeStream(it, null, options) }
            var sampleSize = 1
            while (options.outWidth / (sampleSize * 2) >= size && options.outHeight / (sampleSize * 2) >= size) {
                sampleSize *= 2
            }
            options.inJustDecodeBounds = false
            options.inSampleSize = sampleSize
            return open(context, url).use { BitmapFactory.decodeStream(it, null, options) }
        }
    }
}
