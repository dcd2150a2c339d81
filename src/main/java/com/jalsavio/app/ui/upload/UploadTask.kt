/*
 * Holds one upload-queue entry; a new task starts QUEUED with zero progress, no result and no
 * error.
 */
package com.jalsavio.app.ui.upload

import android.net.Uri
import com.jalsavio.app.data.UploadData

data class UploadTask(
    val id: Long,
    val uri: Uri,
    val name: String,
    val status: UploadStatus = UploadStatus.QUEUED,
    val progress: Float = 0f,
    val result: UploadData? = null,
    val error: String? = null,
)
