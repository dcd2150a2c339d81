/*
 * Collects document URIs of image files under a folder picked through the Storage Access
 * Framework. scan resolves the tree's root document and hands one shared output list to walk,
 * which queries each folder's children and recurses into subfolders depth-first. The walk stops
 * after eight nested levels or 3000 files.
 */
package com.jalsavio.app.ui.upload

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract

/** 扫描用户选择的文件夹（SAF），把里面支持的图片文件批量抓出来。 */
object FolderScanner {

    private const val MAX_DEPTH = 8
    private const val MAX_FILES = 3000

    fun scan(context: Context, treeUri: Uri, allowSuffixes: List<String>): List<Uri> {
        val out = mutableListOf<Uri>()
        val allow = allowSuffixes.map { it.lowercase() }.toSet()
        // Any exception ends the scan quietly, so the caller gets an empty or partial list rather
        // than an error.
        runCatching {
            val rootId = DocumentsContract.getTreeDocumentId(treeUri)
            walk(context, treeUri, rootId, allow, out, 0)
        }
        return out
    }

    private fun walk(
        context: Context,
        treeUri: Uri,
        parentId: String,
        allow: Set<String>,
        out: MutableList<Uri>,
        depth: Int,
    ) {
        // The root is depth 0, so folders down to depth 8 are read and a depth-9 call returns at
        // once.
        if (depth > MAX_DEPTH || out.size >= MAX_FILES) return
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentId)
        val cursor = runCatching {
            context.contentResolver.query(
                childrenUri,
                arrayOf(
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_MIME_TYPE,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                ),
                null, null, null,
            )
        }.getOrNull() ?: return
        cursor.use {
            while (it.moveToNext() && out.size < MAX_FILES) {
                // Rows without an ID or MIME type are skipped; a missing name leaves only the MIME
                // test.
                val docId = it.getString(0) ?: continue
                val mime = it.getString(1) ?: continue
                val name = it.getString(2) ?: ""
                if (mime == DocumentsContract.Document.MIME_TYPE_DIR) {
                    walk(context, treeUri, docId, allow, out, depth + 1)
                } else {
                    // "IMG.JPG" gives "jpg"; "README" gives "" and never matches by suffix.
                    val ext = name.substringAfterLast('.', "").lowercase()
                    // 后缀在白名单里就收；
                    // 否则再按 image/ MIME 收一层兜底（排除 HEIC/HEIF/AVIF）
                    val byExt = ext.isNotEmpty() && ext in allow
                    // image/png is kept even if "png" is not allowed; image/heic fails here but
                    // still passes when its suffix is listed.
                    val byMime = mime.startsWith("image/") && !mime.contains("heic") &&
                        !mime.contains("heif") && !mime.contains("avif")
                    if (byExt || byMime) {
                        out += DocumentsContract.buildDocumentUriUsingTree(treeUri, docId)
                    }
                }
            }
        }
    }
}
