/*
 * Builds a plain-text report of offline-cache failures from the view model's counters, reason
 * summary and samples, and copies it to the clipboard when invoked as a no-argument callback.
 */
package com.jalsavio.app.ui.gallery

import android.content.Context

import com.jalsavio.app.ui.copyToClipboard

internal class CopyCacheErrorsAction(private val context: Context, private val vm: GalleryViewModel) : () -> Unit {
    override fun invoke() = copyReport()

    private fun copyReport() {
        val report = buildString {
            appendLine("离线缓存失败明细：共 ${vm.cacheFailed} 张失败")
            appendLine("失败原因分布：")
            vm.cacheErrorSummary.forEach { (msg, count) -> appendLine("  $msg × $count") }
            appendLine("失败样本：")
            // Each sample gets an extra blank line after it, so multi-line samples stay apart in
            // the copied text.
            vm.cacheErrorSamples.forEach { sample -> appendLine(sample).appendLine() }
        }
        copyToClipboard(context, report, "失败明细已复制")
    }
}
