package com.dorvovio.cameralibrary

import com.luck.picture.lib.style.PictureCropParameterStyle
import com.luck.picture.lib.style.PictureParameterStyle

//主题配置
data class CameraTheme(val isWeChatStyle: Boolean = false,                         //是否微信样式
                  val themeStyle: Int = 0,                                      //主题样式: 0 默认, 1 微信 (picture_default_style / picture_WeChat_style)
                  val pictureStyle: PictureParameterStyle? = null,              //相册界面样式
                  val cropStyle: PictureCropParameterStyle? = null)             //裁剪界面样式
