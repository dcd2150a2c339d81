/*
 * Upload tab (issue 6): pick images or a folder (the tests answer the system pickers), choose the
 * storage strategy, manage the queue, copy or share the links; all against the stub.
 */
package com.jalsavio.app

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.OpenableColumns
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import java.io.File
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@Config(qualifiers = "+h2000dp")
class UploadTest : AppTest() {
    private val dir by lazy { File(app.filesDir, "picked").apply { mkdirs() } }

    /**
     * Content is this text, read back in linksCopyAndShare; not a real image, so the extension
     * decides acceptance.
     */
    private fun file(name: String) = File(dir, name).apply { writeBytes("bytes of $name".toByteArray()) }

    private fun openUpload() {
        launch("demo")
        clickText("上传")
        waitText("同时上传")
    }

    /** Answers the picker the last click started. */
    private fun answer(data: Intent) = scenario!!.onActivity {
        val a = shadowOf(it)
        a.receiveResult(a.nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
    }

    /**
     * ClipData with the first Uri as the base item and the rest appended, as multi-select results
     * arrive; needs at least one name.
     */
    private fun pick(vararg names: String) {
        clickText("选择图片")
        val uris = names.map { Uri.fromFile(file(it)) }
        answer(Intent().apply {
            clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        })
    }

    private fun clickNth(text: String, i: Int = 0) = compose.onAllNodesWithText(text)[i].performClick()

    private val clip get() = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun pickedImagesUploadAndShowInGallery() {
        openUpload()
        waitText("还没有待上传的图片")
        pick("a.png", "b.jpg", "c.txt")
        // With the default policy the two images upload and c.txt is refused, so three tasks end:
        // two done, one failed.
        waitText("共 3 张 · 已结束 3 · 成功 2 · 失败 1 · 等待 0")
        assertEquals(2, compose.onAllNodesWithText("已上传").fetchSemanticsNodes().size)
        assertEquals(1, compose.onAllNodesWithText("失败").fetchSemanticsNodes().size)
        scenario!!.close()
        launch("demo") // the gallery lists the uploads
        // The uploaded b.jpg must appear in the gallery as a node described by its original name.
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("b.jpg").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun folderUploadTakesOnlyImages() {
        // Registers FolderProvider under AUTH, so tree and child-document queries on these Uris
        // reach it.
        Robolectric.setupContentProvider(FolderProvider::class.java, AUTH)
        val tree = DocumentsContract.buildTreeDocumentUri(AUTH, "root")
        listOf("x.png", "y.jpg").forEach { name ->
            val uri = DocumentsContract.buildDocumentUriUsingTree(tree, name)
            // Bytes come from these suppliers, not FolderProvider; y.jpg's Uri sits under the tree
            // though it lives in sub.
            shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { "bytes of $name".byteInputStream() }
        }
        // Allows png and jpg; the last value shows up below as 同时上传 2 张.
        stub.setUploadPolicy(listOf("png", "jpg"), 10240, 2)
        openUpload()
        waitText("同时上传 2 张")
        clickText("上传文件夹")
        answer(Intent().setData(tree))
        waitText("已加入 2 张图片")
        // Both images are found, x.png in root and y.jpg one folder down, while notes.txt is
        // skipped; folder picks wait in the queue until 开始上传.
        waitText("共 2 张 · 已结束 0 · 成功 0 · 失败 0 · 等待 2")
        clickText("开始上传")
        waitText("共 2 张 · 已结束 2 · 成功 2")
        assertEquals(2, stub.hits("upload"))
        clickText("关闭")
        waitGone("已加入")
        // A folder without images adds nothing.
        clickText("上传文件夹")
        // The empty tree holds only notes.txt, so nothing is added and the queue keeps its two
        // tasks.
        answer(Intent().setData(DocumentsContract.buildTreeDocumentUri(AUTH, "empty")))
        waitText("这个文件夹里没有可上传的图片")
        waitText("共 2 张")
    }

    @Test
    fun chosenStrategyIsSentAndRemembered() {
        openUpload()
        waitText("上传到")
        pick("a.png")
        waitText("已上传")
        // The first upload goes with strategy 1; after choosing 对象存储（加速） uploads carry 2, and the
        // choice is still selected after relaunch.
        assertEquals(1, stub.uploadedStrategy("a.png"))
        clickText("对象存储（加速）")
        pick("b.png")
        waitText("成功 2")
        assertEquals(2, stub.uploadedStrategy("b.png"))
        scenario!!.close()
        openUpload()
        waitText("对象存储（加速）")
        pick("c.png")
        waitText("已上传")
        assertEquals(2, stub.uploadedStrategy("c.png"))
    }

    @Test
    fun queueRetriesRemovesAndClears() {
        openUpload()
        pick("a.png", "b.txt", "c.txt")
        // a.png succeeds while both .txt files are refused.
        waitText("共 3 张 · 已结束 3 · 成功 1 · 失败 2")
        // The server's refusal shows on each refused task.
        waitText("不支持的文件类型：.txt，仅允许 jpg、jpeg、png、gif、webp、bmp")
        // Now txt is allowed: retrying the first failed task and then all remaining ones makes 3 +
        // 1 + 1 = 5 upload requests.
        stub.setUploadPolicy(listOf("png", "txt"), 10240, 3)
        clickNth("重试")
        waitText("成功 2 · 失败 1")
        clickText("全部重试")
        waitText("共 3 张 · 已结束 3 · 成功 3 · 失败 0")
        assertEquals(5, stub.hits("upload"))
        clickNth("移除")
        waitText("共 2 张 · 已结束 2")
        assertTrue(compose.onAllNodesWithText("a.png").fetchSemanticsNodes().isEmpty())
        clickText("清除已结束")
        waitText("还没有待上传的图片")
    }

    @Test
    fun linksCopyAndShare() {
        openUpload()
        pick("a.png", "b.gif")
        waitText("链接（2）")
        clickText("复制全部")
        assertEquals("已复制 2 条链接", ShadowToast.getTextOfLatestToast())
        val links = clip.split("\n")
        assertEquals(2, links.size)
        // Copy-all joins the links with newlines in pick order; each link is the site's /i/ path
        // ending in the file's extension.
        assertTrue(links[0].startsWith(stub.siteUrl() + "i/") && links[0].endsWith(".png") && links[1].endsWith(".gif"))
        // Fetching the second link returns the exact bytes written for b.gif.
        assertEquals("bytes of b.gif", URL(links[1]).readText())
        clickNth("复制", 1)
        assertEquals("链接已复制", ShadowToast.getTextOfLatestToast())
        assertEquals(links[1], clip)
        // Sharing the first link starts a chooser wrapping a text/plain ACTION_SEND with a.png's
        // link as its text.
        clickNth("分享")
        scenario!!.onActivity {
            val chooser = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            @Suppress("DEPRECATION")
            val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND to "text/plain", send.action to send.type)
            assertEquals(links[0], send.getStringExtra(Intent.EXTRA_TEXT))
        }
        clickText("清空")
        waitText("还没有待上传的图片")
    }

    /** The host's documents provider, standing in for a picked folder tree. */
    class FolderProvider : ContentProvider() {
        override fun onCreate() = true

        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor {
            // In tree document Uris and their children Uris the fourth path segment is the
            // document id; projection, selection and sort are ignored.
            val id = uri.pathSegments[3]
            // A single document query returns one row whose display name is the id itself.
            if (uri.pathSegments.last() != "children") {
                return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(id)) }
            }
            return MatrixCursor(arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE, Document.COLUMN_DISPLAY_NAME)).apply {
                // Each child's name doubles as its document id; unknown ids give an empty cursor.
                tree[id].orEmpty().forEach { (name, mime) -> addRow(arrayOf(name, mime, name)) }
            }
        }

        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

        companion object {
            /**
             * Document ids to children as name and MIME pairs: root has an image, a text file and
             * sub; sub an image; empty none.
             */
            val tree = mapOf(
                "root" to listOf("x.png" to "image/png", "notes.txt" to "text/plain", "sub" to Document.MIME_TYPE_DIR),
                "sub" to listOf("y.jpg" to "image/jpeg"),
                "empty" to listOf("notes.txt" to "text/plain"),
            )
        }
    }

    private companion object {
        const val AUTH = "com.jalsavio.test.folders"
    }
}
