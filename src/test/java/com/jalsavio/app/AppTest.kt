/*
 * Base of the app's tests: one stub server per test JVM (the app's base URL points at it), the
 * stub and the stored session reset before each test, and MainActivity started as a user starts
 * it, signed out or signed in as a seeded account.
 */
package com.jalsavio.app

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.jalsavio.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    var scenario: ActivityScenario<MainActivity>? = null
    val app: JalsavioApplication get() = ApplicationProvider.getApplicationContext()

    @Before
    fun resetState() {
        // The view-model factory keeps the first Application in a static field; each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        stub.reset()
        runBlocking { app.tokenStore.clear() }
    }

    @After
    fun closeActivity() {
        scenario?.close()
    }

    /** Starts MainActivity; with [user], as after an earlier login of that account. */
    fun launch(user: String? = null): ActivityScenario<MainActivity> {
        if (user != null) runBlocking { app.tokenStore.save(stub.tokenFor(user), user) }
        return ActivityScenario.launch(MainActivity::class.java).also { scenario = it }
    }

    /** Waits until [text] shows (as a substring), then returns its first node. */
    fun waitText(text: String, timeout: Long = 15_000): SemanticsNodeInteraction {
        compose.waitUntil(timeout) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodesWithText(text, substring = true)[0]
    }

    fun waitGone(text: String, timeout: Long = 15_000) =
        compose.waitUntil(timeout) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

    /** Waits until the latest toast reads [text]; the main looper runs first, which shows it. */
    fun waitToast(text: String) = compose.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idle()
        ShadowToast.getTextOfLatestToast() == text
    }

    fun clickText(text: String) = waitText(text).performClick()

    /** The click action of [text], to call on the main thread along with others, with no frame between. */
    fun clickActionOf(text: String) = waitText(text).fetchSemanticsNode().config[SemanticsActions.OnClick].action!!

    /** Taps [text] twice at once: both taps land before any reply to the first. */
    fun tapTwice(text: String) {
        val click = clickActionOf(text)
        scenario!!.onActivity { click(); click() }
    }

    fun clickIcon(description: String, timeout: Long = 15_000) {
        compose.waitUntil(timeout) { compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription(description)[0].performClick()
    }

    /** Signed in as [user], opens the profile tab's row [row]: its sub page. */
    fun openSubPage(row: String, user: String = "demo") {
        launch(user)
        clickText("我的")
        waitText(row).performScrollTo().performClick()
    }

    companion object {
        val stub: StubServer by lazy {
            StubServer.start(0).also { System.setProperty("jalsavio.baseUrl", it.baseUrl()) }
        }
    }
}
