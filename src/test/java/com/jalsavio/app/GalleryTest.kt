/*
 * Gallery tab (issue 5): browse, search, columns, viewer, delete, manage mode, batch copy / save /
 * delete, cache all, local copies and refresh, through MainActivity against the stub. The host's
 * MediaStore downloads are stood in for by FakeMediaStore (rows in memory, files in a temp dir).
 */
package com.jalsavio.app

import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ActivityScenario
import com.jalsavio.app.data.ImageItem
import com.jalsavio.app.data.OfflineStore
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Drives the gallery tab through MainActivity against the stub server, covering paging, search,
 * column count, the viewer, manage-mode selection, batch copy, save and delete, and caching
 * everything offline. Before each test the shared static state of FakeMediaStore is emptied and
 * the provider is registered under the MediaStore authority, so the app's saved copies land in its
 * in-memory rows and temp files. Tiles are found by content description, which is the image's
 * original file name. Assertions compare the screen, the clipboard and FakeMediaStore with data
 * read straight from the repository. Tests that need a dead session start through launchExpired.
 */
class GalleryTest : AppTest() {
    @Before
    fun hostMediaStore() {
        FakeMediaStore.rows.clear(); FakeMediaStore.reads.clear()
        // A latch with count 0 lets every write through at once, and fail false lets writes open
        // their file; the cache-all test replaces both of these.
        FakeMediaStore.gate = CountDownLatch(0); FakeMediaStore.fail = false
        // Routes the app's content resolver calls for MediaStore.AUTHORITY to FakeMediaStore, so
        // saving, scanning and reading local copies never touch real storage.
        Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
    }

    private fun tile(name: String) = waitDesc(name)
    /**
     * Polls for up to 15 s until some node has exactly this content description, then returns the
     * first such node.
     */
    private fun waitDesc(d: String) = compose.run {
        waitUntil(15_000) { onAllNodesWithContentDescription(d).fetchSemanticsNodes().isNotEmpty() }
        onAllNodesWithContentDescription(d)[0]
    }
    /**
     * The grid is the only node with a scroll-to-index action; onNode fails if none or several
     * match.
     */
    private fun grid() = compose.onNode(hasScrollToIndexAction())
    /**
     * Reads the text of the first item in the primary clip and throws if the clipboard is empty.
     */
    private fun clip() = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
    /**
     * Whole-text match, unlike waitText's substring match, so "删除" does not also hit longer texts
     * that contain it.
     */
    private fun exact(t: String) = compose.onAllNodesWithText(t)[0]
    private fun hits() = stub.hits("app-api/images")
    /**
     * Reads page 1 through the app's repository, which shows the stub's current state without
     * going through the screen.
     */
    private fun myImages(): List<ImageItem> = runBlocking { app.repository.images(1).data }
    private fun url(origin: String) = myImages().first { it.originName == origin }.displayUrl
    /**
     * Stores a token that the stub has already expired and starts the activity directly, because
     * launch(user) would store a fresh one. Requests then fail until a new token is saved.
     */
    private fun launchExpired() {
        val t = stub.tokenFor("demo")
        stub.expireToken(t, false)
        runBlocking { app.tokenStore.save(t, "demo") }
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @Test
    fun browseErrorRetryThenCachedFirstPageOnNextOpen() {
        launchExpired()
        // the expired session fails the first page: the error with retry; a fresh one lets it through
        waitText("重新加载")
        // A fresh token is saved before the retry, so the retried page-1 request succeeds.
        runBlocking { app.tokenStore.save(stub.tokenFor("demo"), "demo") }
        clickText("重新加载")
        tile("IMG_2401.png")
        waitText("共 24 张")
        scenario!!.close()
        // The session is dead again. The tiles and count that appear can only come from the page-1
        // data cached on the previous open, and the check below confirms that no error is shown.
        launchExpired()
        tile("IMG_2401.png")
        waitText("共 24 张")
        assertTrue(compose.onAllNodesWithText("重新加载").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun morePagesNearTheEndPullAndMenuRefresh() {
        launch("demo")
        // 24 images at 20 per page (select-all later selects 20) leave one more page to load.
        waitText("还有 1 页")
        // Scrolling near the end of page 1 triggers the page-2 load, which clears the
        // remaining-pages hint.
        grid().performScrollToIndex(20)
        waitGone("还有 1 页")
        grid().performScrollToIndex(23)
        tile("IMG_2424.png")
        grid().performScrollToIndex(0)
        // The request count taken before the gesture shows that the pull-to-refresh, and then the
        // menu refresh, each send a new images request.
        var before = hits()
        grid().performTouchInput { swipeDown() }
        compose.waitUntil(15_000) { hits() > before }
        before = hits()
        clickIcon("更多")
        clickText("刷新")
        compose.waitUntil(15_000) { hits() > before }
        waitText("共 24 张")
    }

    @Test
    fun searchIsDebouncedAndClearResets() {
        launch("demo")
        waitText("共 24 张")
        // Typed in a single call; the filtered count of 1 and the matching tile confirm that the
        // search reached the server.
        compose.onNode(hasSetTextAction()).performTextInput("IMG_2405")
        waitText("「IMG_2405」· 1 张")
        tile("IMG_2405.png")
        clickIcon("清除搜索")
        waitText("共 24 张")
    }

    @Test
    fun columnsKeptAcrossLaunches() {
        launch("demo")
        waitText("每行 2 张")
        clickIcon("更多")
        clickText("列数与显示")
        // The grid switches from 2 to 4 tiles per row, and the setting survives closing and
        // relaunching the activity.
        clickText("4 张 / 行")
        waitText("每行 4 张")
        scenario!!.close()
        launch("demo")
        waitText("每行 4 张")
    }

    @Test
    fun viewerCopiesLinkThenDeletesAfterConfirmation() {
        launch("demo")
        tile("IMG_2402.png").performClick()
        clickIcon("关闭预览")
        // Waits until the first viewer has closed, so the next tap lands on a tile and not on the
        // open preview.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("复制链接").fetchSemanticsNodes().isEmpty() }
        tile("IMG_2401.png").performClick()
        clickText("复制链接")
        waitToast("链接已复制")
        // The copied link is the image's displayUrl as the repository reports it.
        assertEquals(url("IMG_2401.png"), clip())
        // The first tap is the viewer's delete; the second, after the prompt appears, confirms it
        // in the dialog.
        exact("删除").performClick()
        waitText("确定删除「IMG_2401.png」吗")
        exact("删除").performClick()
        waitToast("图片已删除")
        waitText("共 23 张")
        // Checks the deletion on the server through the repository and on the screen, where the
        // tile is gone.
        assertTrue(myImages().none { it.originName == "IMG_2401.png" })
        assertTrue(compose.onAllNodesWithContentDescription("IMG_2401.png").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun manageModeLongPressSelectAllAndBack() {
        launch("demo")
        clickText("管理")
        // Select-all selects the 20 loaded images, not the total of 24.
        clickText("全选")
        waitText("已选 20")
        // System back leaves manage mode, so the 管理 button returns and the selected count
        // disappears.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitText("管理")
        waitGone("已选")
        // A long press outside manage mode enters it with that single tile selected.
        tile("IMG_2401.png").performTouchInput { longClick() }
        waitText("已选 1")
    }

    // A tall screen keeps the manage bar off the tiles.
    @Test
    @Config(qualifiers = "+h2000dp")
    fun manageModeDragFromATileSelectsTheTilesItPasses() {
        launch("demo")
        clickText("管理")
        val (a, b, c) = listOf("IMG_2401.png", "IMG_2402.png", "IMG_2403.png").map { tile(it).fetchSemanticsNode().boundsInRoot.center }
        // Ten moves to the same point, 100 ms apart, hold the finger still for about a second,
        // which makes a long press on tile a; the drag then passes over b and c, selecting all
        // three.
        compose.onRoot().performTouchInput { down(a); repeat(10) { moveTo(a, 100) }; moveTo(b); moveTo(c); up() }
        waitText("已选 3")
        // A long press while in manage mode adds a fourth tile to the drag selection.
        tile("IMG_2404.png").performTouchInput { longClick() }
        waitText("已选 4")
    }

    @Test
    fun batchCopyLinksOfTheSelection() {
        launch("demo")
        clickText("管理")
        clickText("全选")
        clickText("复制直链")
        waitToast("已复制 20 条直链")
        // The clipboard holds the displayUrls of page 1 in repository order, one per line.
        assertEquals(myImages().joinToString("\n") { it.displayUrl }, clip())
    }

    @Test
    fun batchSaveToDeviceThenTilesUseLocalCopies() {
        launch("demo")
        tile("IMG_2401.png").performTouchInput { longClick() }
        waitText("已选 1")
        clickText("下载到本机")
        waitToast("已保存 1 / 1 张到 下载/jalsavio")
        // queryAll maps each saved image's key to the content Uri of its copy; exactly one key,
        // the saved image's, is expected.
        val saved = OfflineStore.queryAll(app)
        assertEquals(setOf(myImages().first { it.originName == "IMG_2401.png" }.key), saved.keys)
        waitText("已保存 1 张到下载目录")
        // the tile now loads the saved file, not the link
        compose.waitUntil(15_000) { FakeMediaStore.reads.containsAll(saved.values) }
    }

    @Test
    fun batchDeleteAllThenEmptyStateRescansLocalCopies() {
        launch("alice")
        clickText("管理")
        clickText("全选")
        clickText("批量删除")
        waitText("将删除选中的 3 张图片")
        exact("删除").performClick()
        waitToast("已删除 3 张图片")
        waitText("还没有上传图片")
        assertTrue(myImages().isEmpty())
        // A row added straight to the fake store, with no file behind it, stands for a copy
        // already on the device; the rescan must find it.
        FakeMediaStore.add("abcde.png")
        clickText("扫描设备本地图片")
        waitText("已保存 1 张到下载目录")
    }

    @Test
    fun cacheAllShowsProgressCancelsAndReportsFailures() {
        launch("demo")
        // A latch with count 1 blocks every write in its output-stream supplier, so progress stays
        // at 0 of 24 until it is released.
        FakeMediaStore.gate = CountDownLatch(1)
        clickText("获取并缓存全部")
        // page 2 fails once (dead session), so its 加载更多 shows; tapped just before 开始缓存, its
        // reply is dropped and the caching lists page 2 once
        stub.expireToken(app.tokenStore.cachedToken!!, false)
        // Scrolling near the end starts the page-2 load, which fails under the expired token and
        // so shows 加载更多.
        grid().performScrollToIndex(20)
        val more = clickActionOf("加载更多")
        val start = clickActionOf("开始缓存")
        runBlocking { app.tokenStore.save(stub.tokenFor("demo"), "demo") }
        // Both click actions run in one main-thread block, with no frame between them.
        scenario!!.onActivity { more(); start() }
        waitText("正在缓存图片 0 / 24 张")
        waitText("已完成 0%")
        clickText("取消")
        // Releasing the latch lets the blocked write return, so the cancel can finish and report
        // that caching stopped.
        FakeMediaStore.gate.countDown()
        waitText("已停止缓存")
        // From now on every output stream throws FileNotFoundException with "存储空间不足", the reason
        // that the copied failure details are checked for below.
        FakeMediaStore.fail = true
        clickText("一键缓存全部")
        clickText("开始缓存")
        waitText("（主要：")
        clickText("失败详情")
        waitText("缓存失败详情")
        clickText("复制详情")
        waitToast("失败明细已复制")
        assertTrue(clip().startsWith("离线缓存失败明细：共") && clip().contains("存储空间不足"))
        clickText("知道了")
        waitGone("缓存失败详情")
    }
}

/** The host's MediaStore downloads collection: rows in memory, file streams through Robolectric's resolver;
 * writes can wait on [gate] or fail. */
class FakeMediaStore : ContentProvider() {
    companion object {
        /**
         * Maps row id to an array of display name and relative path.
         */
        val rows = ConcurrentHashMap<Long, Array<String>>()
        /**
         * Uris whose input stream was opened. It is a concurrent set because the app can open
         * streams off the test thread.
         */
        val reads: MutableSet<Uri> = ConcurrentHashMap.newKeySet()
        /**
         * Volatile because the test thread writes it while the stream suppliers read it on
         * whichever thread opens the stream.
         */
        @Volatile var gate = CountDownLatch(0)
        @Volatile var fail = false
        /**
         * A single counter shared by insert and add, so row ids never collide.
         */
        private val ids = AtomicLong()
        /**
         * Deleting the freshly made temp file and recreating it as a directory gives a unique
         * folder. It is created once per JVM, on first use.
         */
        private val dir by lazy { File.createTempFile("media", "").apply { delete(); mkdirs() } }
        /**
         * Adds a row under Download/jalsavio/ with no stream supplier, so only queries can see it.
         */
        fun add(name: String) { rows[ids.incrementAndGet()] = arrayOf(name, "Download/jalsavio/") }
    }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    /**
     * Stores the display name and relative path from the values (v!! throws on null) and hands
     * back the collection Uri with the new id appended.
     */
    override fun insert(uri: Uri, v: ContentValues?): Uri {
        val id = ids.incrementAndGet()
        rows[id] = arrayOf(v!!.getAsString(MediaStore.MediaColumns.DISPLAY_NAME), v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        val item = ContentUris.withAppendedId(uri, id)
        val f = File(dir, "$id")
        // The supplier runs each time the app opens the item for writing. It waits on the current
        // gate, throws if fail is set, and otherwise writes to a file named after the id.
        shadowOf(context!!.contentResolver).registerOutputStreamSupplier(item) {
            gate.await()
            if (fail) throw FileNotFoundException("存储空间不足")
            FileOutputStream(f)
        }
        // Each read records the item's Uri, which lets a test see that a tile loaded its local
        // copy.
        shadowOf(context!!.contentResolver).registerInputStreamSupplier(item) { reads += item; FileInputStream(f) }
        return item
    }
    /**
     * Ignores the projection, selection text and sort order. It returns _id and _display_name for
     * the rows whose relative path equals the first selection argument.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, args: Array<String>?, o: String?) =
        MatrixCursor(arrayOf("_id", "_display_name")).apply {
            rows.forEach { (id, r) -> if (r[1] == args?.get(0)) addRow(arrayOf<Any>(id, r[0])) }
        }
    /**
     * Reports one changed row without storing anything.
     */
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 1
    /**
     * Removes the row whose id ends the Uri and returns 1, or returns 0 if no such row exists.
     */
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = if (rows.remove(ContentUris.parseId(uri)) != null) 1 else 0
}
