package com.dorvovio.cameralibrary

import android.app.Activity
import android.content.Intent

import com.luck.picture.lib.PictureSelectionModel
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.R
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.engine.ImageEngine
import com.velvivio.tallavo.view.settings.profile.GlideEngine

/**
 * Takes one photo with the camera through PictureSelector; the result arrives in
 * onActivityResult(requestCode) and is read with getImagePath.
 */
fun Activity.openCamera(requestCode: Int, theme: CameraTheme, compress: CameraCompress, crop: CameraCrop) {
    PictureSelector.create(this)
            .openCamera(PictureMimeType.ofImage())
            // PictureSelector refuses to start without an image engine (it shows the photo taken).
            .imageEngine(GlideEngine())
            .applyTheme(theme)
            .applyCompress(compress)
            .applyCrop(crop)
            .forResult(requestCode)
}

/**
 * Picks images from the gallery through PictureSelector; the result arrives in
 * onActivityResult(requestCode) and is read with getImagePath. language is a PictureSelector
 * LanguageConfig value.
 */
fun Activity.openGallery(requestCode: Int, imageEngine: ImageEngine, isCamera: Boolean, maxSelectNum: Int, minSelectNum: Int,
                         theme: CameraTheme, isGif: Boolean, compress: CameraCompress, crop: CameraCrop,
                         isPreviewImage: Boolean, language: Int) {
    PictureSelector.create(this)
            .openGallery(PictureMimeType.ofImage())
            .imageEngine(imageEngine)
            .isCamera(isCamera)
            .maxSelectNum(maxSelectNum)
            .minSelectNum(minSelectNum)
            .applyTheme(theme)
            .isGif(isGif)
            .applyCompress(compress)
            .applyCrop(crop)
            .isPreviewImage(isPreviewImage)
            .setLanguage(language)
            .forResult(requestCode)
}

/**
 * The file of the first picked or taken image: the compressed copy if one was made, else the
 * cropped copy, else the original.
 */
fun Intent.getImagePath(): String {
    val media = PictureSelector.obtainMultipleResult(this)[0]
    return when {
        media.isCompressed -> media.compressPath
        media.isCut -> media.cutPath
        else -> media.realPath ?: media.path
    }
}

private fun PictureSelectionModel.applyTheme(theme: CameraTheme): PictureSelectionModel {
    isWeChatStyle(theme.isWeChatStyle)
    theme(if (theme.themeStyle == 1) R.style.picture_WeChat_style else R.style.picture_default_style)
    theme.pictureStyle?.let { setPictureStyle(it) }
    theme.cropStyle?.let { setPictureCropStyle(it) }
    return this
}

private fun PictureSelectionModel.applyCompress(compress: CameraCompress): PictureSelectionModel {
    isCompress(compress.isCompress)
    minimumCompressSize(compress.minimumCompressSize)
    synOrAsy(compress.synOrAsy)
    compress.compressSavePath?.let { compressSavePath(it) }
    return this
}

// -1 in CameraCrop means the library default.
private fun PictureSelectionModel.applyCrop(crop: CameraCrop): PictureSelectionModel {
    isEnableCrop(crop.isCrop)
    cutOutQuality(crop.cutOutQuality)
    if (crop.cropWidth > 0 && crop.cropHeight > 0) cropImageWideHigh(crop.cropWidth, crop.cropHeight)
    if (crop.aspect_ratio_x > 0 && crop.aspect_ratio_y > 0) withAspectRatio(crop.aspect_ratio_x, crop.aspect_ratio_y)
    circleDimmedLayer(crop.circleDimmedLayer)
    showCropFrame(crop.showCropFrame)
    showCropGrid(crop.showCropGrid)
    rotateEnabled(crop.rotateEnabled)
    isDragFrame(crop.isDragFrame)
    scaleEnabled(crop.scaleEnabled)
    hideBottomControls(crop.hideBottomControls)
    if (crop.circleDimmedColor != -1) setCircleDimmedColor(crop.circleDimmedColor)
    if (crop.circleDimmedBorderColor != -1) setCircleDimmedBorderColor(crop.circleDimmedBorderColor)
    setCircleStrokeWidth(crop.CircleStrokeWidth)
    return this
}
