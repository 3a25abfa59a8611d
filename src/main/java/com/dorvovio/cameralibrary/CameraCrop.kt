package com.dorvovio.cameralibrary

//裁剪配置类
data class CameraCrop(val isCrop: Boolean = false,                             //是否开启裁剪
                 val cutOutQuality: Int = 90,                            //裁剪压缩质量 默认90
                 val cropWidth: Int = -1,                                //裁剪宽
                 val cropHeight: Int = -1,                               //裁剪高
                 val aspect_ratio_x: Int = -1,                           //裁剪比例
                 val aspect_ratio_y: Int = -1,
                 val circleDimmedLayer: Boolean = false,                 //是否是圆形裁剪
                 val showCropFrame: Boolean = true,                      //是否显示裁剪边框 默认true
                 val showCropGrid: Boolean = true,                       //是否原生就显示裁剪网格 默认true
                 val rotateEnabled: Boolean = true,                      //裁剪是否可以旋转图片 默认true
                 val isDragFrame: Boolean = true,                        //是否可拖动裁剪框 默认true
                 val scaleEnabled: Boolean = true,                       //裁剪是否可以放大缩小图片 默认true
                 val hideBottomControls: Boolean = false,                //是否隐藏底部控制栏 默认false
                 val circleDimmedColor: Int = -1,                        //圆形蒙层颜色
                 val circleDimmedBorderColor: Int = -1,                  //圆形边框颜色
                 val CircleStrokeWidth: Int = 3)                                  //圆形边框粗细
