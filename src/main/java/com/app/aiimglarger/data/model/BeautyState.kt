package com.app.aiimglarger.data.model

import android.graphics.Bitmap

/**
 * AI 美颜处理状态
 */
sealed class BeautyState {
    /** 空闲状态 */
    object Idle : BeautyState()
    /** 加载中 */
    object Loading : BeautyState()
    /** 处理中 */
    data class Processing(val progress: Float) : BeautyState()
    /** 成功 */
    data class Success(val image: Bitmap) : BeautyState()
    /** 错误 */
    data class Error(val message: String) : BeautyState()
}
