/*
 * Gives the task result's displayUrl, or an empty string when it has none.
 */
package com.jalsavio.app.ui.upload

internal object DisplayUrlSelector : (UploadTask) -> CharSequence {
    override fun invoke(task: UploadTask): CharSequence = task.result?.displayUrl ?: ""
}
