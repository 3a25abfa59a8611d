package com.dorvovio.cameralibrary

//压缩配置
data class CameraCompress(val isCompress: Boolean = true,                                    //是否开启压缩
                     val minimumCompressSize: Int = 100,                               //最小压缩大小
                     val synOrAsy: Boolean = false,                                    //同步或异步方式
                     val compressSavePath: String? = null)                                            //压缩图片保存路径
