/*
 * App updates (issue: check on launch, download and install, version page, history): the launch
 * dialog with skip and forced updates, download checks and the installer intent, the version page
 * with its history, and the manual check.
 */
package com.jalsavio.app

import android.content.Intent
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import androidx.core.content.FileProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

class UpdatesTest : AppTest() {
    /** FileProvider keeps its roots in a static cache; each Robolectric test has another cache dir. */
    @Before
    fun clearFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Polls for up to 15 seconds for an activity start, then checks it is a view intent for the
     * APK MIME type carrying a content Uri from the app's FileProvider authority.
     */
    private fun assertInstallerStarted() {
        var started: Intent? = null
        compose.waitUntil(15_000) {
            // nextStartedActivity takes the intent off Robolectric's queue, so the first one found
            // is kept across polls.
            scenario!!.onActivity { started = started ?: shadowOf(it).nextStartedActivity }
            started != null
        }
        assertEquals(Intent.ACTION_VIEW, started!!.action)
        assertEquals("application/vnd.android.package-archive", started!!.type)
        assertEquals("content", started!!.data!!.scheme)
        assertEquals("com.jalsavio.app.fileprovider", started!!.data!!.authority)
    }

    @Test
    fun launchDialogCanBeSkippedUnlessForced() {
        // Arguments read as version code, name, forced flag and notes: here a skippable 1.9.2.
        stub.setLatestVersion(50, "1.9.2", false, "新增批量下载")
        launch()
        waitText("发现新版本 1.9.2")
        waitText("新增批量下载")
        clickText("跳过此版本")
        waitGone("发现新版本")
        scenario!!.close()
        launch()
        // Two version requests mean the second launch has made its check, so the absent dialog
        // below means the skip was honoured.
        compose.waitUntil(15_000) { stub.hits("version") >= 2 }
        waitText("登 录")
        // The sleep gives a late dialog time to appear before asserting it never does.
        Thread.sleep(1_000)
        compose.waitForIdle()
        compose.onNodeWithText("发现新版本 1.9.2").assertDoesNotExist()
        scenario!!.close()
        // The same version name but forced: the dialog returns despite the skip and offers no way
        // to skip.
        stub.setLatestVersion(50, "1.9.2", true, "必须更新")
        launch()
        waitText("必须更新")
        compose.onNodeWithText("跳过此版本").assertDoesNotExist()
    }

    @Test
    fun dialogDownloadChecksThePackageThenStartsTheInstaller() {
        stub.setLatestVersion(50, "1.9.2", false, "")
        // A 4096-byte package is refused as incomplete; a 1 MiB one (1 shl 20 = 1,048,576 bytes)
        // carrying version code 48 instead of 50 is refused as the wrong version.
        stub.setApk("1.9.2", 50, 4096)
        launch()
        clickText("立即更新")
        waitText("安装包不完整")
        stub.setApk("1.9.2", 48, 1 shl 20)
        clickText("立即更新")
        waitText("安装包版本异常（1.9.2）")
        // a fresh version (Robolectric caches a parsed archive by its path)
        scenario!!.close()
        stub.setLatestVersion(51, "1.9.3", false, "")
        launch()
        clickText("立即更新")
        assertInstallerStarted()
        waitText("重新打开安装")
    }

    @Test
    @Config(qualifiers = "+h2000dp")
    fun versionPageInstallsFromCardAndListsHistoryNewestFirst() {
        stub.setLatestVersion(50, "1.9.2", false, "新增批量下载")
        launch("demo")
        clickText("跳过此版本")
        clickText("我的")
        waitText("版本更新").performScrollTo().performClick()
        waitText("可升级")
        waitText("v1.9.1")
        waitText("发现新版本 v1.9.2")
        waitText("v1.8.6")
        // Top edge of a node in root coordinates; a smaller value is higher on screen, so 1.9.0
        // above 1.8.6 means newest first.
        val top = { t: String -> compose.onNodeWithText(t).getUnclippedBoundsInRoot().top }
        assertTrue(top("v1.9.0") < top("v1.8.6"))
        clickText("下载并安装")
        // hasText matches the whole text by default, so 下载并安装 does not count; this waits for the
        // separate 安装 button.
        compose.waitUntil(15_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("安装")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("安装").performClick()
        assertInstallerStarted()
    }

    @Test
    fun manualCheckShowsUpToDateNewerOrFailure() {
        openSubPage("版本更新")
        waitText("已是最新")
        clickText("检查更新")
        waitText("当前已是最新版本")
        stub.setLatestVersion(50, "1.9.2", false, "")
        clickText("检查更新")
        waitText("有新版本 v1.9.2 可用")
        stub.setVersionError("版本服务维护中")
        clickText("检查更新")
        waitText("版本服务维护中")
    }
}
