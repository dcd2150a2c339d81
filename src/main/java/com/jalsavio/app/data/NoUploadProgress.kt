/*
 * No-op progress callback: implements (Float) -> Unit and ignores every value.
 */
package com.jalsavio.app.data

/** 上传进度回调的默认空实现。 */
internal object NoUploadProgress : (Float) -> Unit {
    override fun invoke(progress: Float) {}
}
