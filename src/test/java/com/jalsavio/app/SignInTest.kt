/*
 * Sign-in and session (issue 3): launch routing, password login, register with the arithmetic
 * captcha, browser authorization, forgot password, token refresh and logout, all through
 * MainActivity's screens against the stub server.
 */
package com.jalsavio.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.platform.app.InstrumentationRegistry
import com.jalsavio.app.ui.login.AuthBridgeActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/**
 * Checks sign-in and session handling through MainActivity against the stub: which screen a launch
 * opens, password login, registration with the arithmetic captcha, browser authorization with a
 * one-time code, the forgot-password link, token refresh and logout. Results are read from the
 * screen, the stub's per-path request counts and the app's token store. Browser steps are checked
 * through the intents that Robolectric's shadows record, and app links are fed back in with
 * deliver.
 */
class SignInTest : AppTest() {
    /**
     * hasText also matches a field's editable text. That is why the login field can later be found
     * by the prefilled account "demo" as well as by its label.
     */
    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)

    /**
     * The 图库 tab label appears only on the main screen.
     */
    private fun waitMain() = compose.waitUntil(15_000) { compose.onAllNodesWithText("图库").fetchSemanticsNodes().isNotEmpty() }

    /** Clicks [text], scrolled into view first (the login and profile pages scroll). */
    private fun tap(text: String) = waitText(text).performScrollTo().performClick()

    private fun waitUntil(cond: () -> Boolean) = compose.waitUntil(15_000, cond)

    /**
     * Takes the next intent the activity started from the shadow's queue, consuming it. It throws
     * if none was started.
     */
    private fun startedIntent(): Intent {
        var i: Intent? = null
        scenario!!.onActivity { i = shadowOf(it).nextStartedActivity }
        return i!!
    }

    @Test
    fun storedTokenOpensMainScreen() {
        launch("demo")
        waitMain()
        assertTrue(compose.onAllNodesWithText("JALSAVIO 图床").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun logInWithPasswordRefusesBlankAndWrongPassword() {
        // An account remembered without a session is pre-filled.
        runBlocking { app.tokenStore.save(null, "demo") }
        launch()
        waitText("登 录")
        compose.onNode(hasSetTextAction() and hasText("demo")).assertExists()
        tap("登 录")
        waitText("请输入账号和密码")
        // A blank form is refused on the device, and no login request reaches the stub.
        assertEquals(0, stub.hits("auth/login"))
        type("密码", "wrong-pass")
        tap("登 录")
        waitText("账号或密码错误")
        // The wrong password leaves no session stored.
        assertNull(app.tokenStore.cachedToken)
        type("邮箱或用户名", "demo@example.com")
        type("密码", "demo1234")
        tap("登 录")
        waitMain()
        // The account is stored as it was typed, the email, not the username.
        assertEquals("demo@example.com", app.tokenStore.cachedAccount)
    }

    /** Types the register form; waits for the captcha question number [n] and answers it (+[offset]). */
    private fun fillRegister(username: String, n: Int, offset: Int = 0) {
        type("用户名", username)
        type("昵称", "新用户")
        type("邮箱", "$username@example.com")
        type("密码（至少 8 位）", "secret123")
        type("确认密码", "secret123")
        answerCaptcha(n, offset)
    }

    private fun answerCaptcha(n: Int, offset: Int) {
        // Waiting for exactly n captcha requests and for an enabled 换一题 button makes sure that the
        // question on screen is the n-th one.
        waitUntil {
            stub.hits("auth/captcha") == n &&
                compose.onAllNodes(hasContentDescription("换一题") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
        val q = compose.onAllNodesWithText(" = ?", substring = true).fetchSemanticsNodes()[0]
            .config[androidx.compose.ui.semantics.SemanticsProperties.Text][0].text
        // A question such as "3 + 4 = ?" parses to 3 and 4, so the answer typed is 7 plus offset.
        val (a, b) = q.removeSuffix(" = ?").split(" + ").map { it.trim().toInt() }
        type("答案", (a + b + offset).toString())
    }

    @Test
    fun registerWithCaptchaOpensMainScreen() {
        launch()
        clickText("注册")
        fillRegister("newbie", 1)
        compose.onNode(hasContentDescription("换一题")).performScrollTo().performClick()
        // A new question is answered with offset 1, which gives a wrong answer on purpose.
        answerCaptcha(2, 1)
        tap("注 册并登录")
        // A wrong answer shows the server's message and fetches a new question.
        waitText("验证码错误")
        // The wrong answer made the app fetch a third question, which is now answered correctly.
        answerCaptcha(3, 0)
        tap("注 册并登录")
        waitMain()
        waitToast("注册成功，已自动登录")
        assertEquals("newbie", app.tokenStore.cachedAccount)
    }

    @Test
    fun registerNeedingEmailVerificationStaysOnLogin() {
        // Configures the stub so that registration ends with a verification email and no session,
        // as the toast and the null token below show.
        stub.setRegisterOptions(true, true, 8)
        launch()
        clickText("注册")
        fillRegister("pending", 1)
        tap("注 册并登录")
        waitToast("注册成功，验证邮件已发送到你的邮箱")
        assertEquals(1, stub.hits("auth/register"))
        compose.waitForIdle()
        waitText("JALSAVIO 图床")
        assertNull(app.tokenStore.cachedToken)
    }

    @Test
    fun browserAuthorizationExchangesOneTimeCode() {
        launch()
        tap("浏览器授权登录")
        val bridge = startedIntent()
        assertEquals(AuthBridgeActivity::class.java.name, bridge.component!!.className)
        // create() runs the bridge's onCreate, which starts the browser on the stub's auth page
        // and finishes itself.
        val controller = Robolectric.buildActivity(AuthBridgeActivity::class.java, bridge).create()
        val page = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals(stub.authPageUrl(), page.dataString)
        assertTrue(controller.get().isFinishing)
        controller.destroy()
        // A code the site never issued is refused with its message.
        deliver("jalsavio://auth?code=unknown")
        waitText("授权码无效，请重新授权")
        // The browser, signed in on the site, follows the page to the app's link.
        stub.signInBrowser("alice")
        // Redirects are not followed, so the app link can be read from the Location header.
        val conn = URL(page.dataString).openConnection() as HttpURLConnection
        conn.instanceFollowRedirects = false
        val link = conn.getHeaderField("Location")
        assertTrue(link, link.startsWith("jalsavio://auth?code="))
        deliver(link)
        waitMain()
        assertEquals("alice", app.tokenStore.cachedAccount)
    }

    private fun deliver(link: String) {
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, MainActivity::class.java)
        // The launch intent is put back after onNewIntent's setIntent: ActivityScenario tracks its
        // activity by that intent, and could not close it otherwise.
        scenario!!.onActivity {
            val launched = it.intent
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, view)
            it.intent = launched
        }
    }

    @Test
    fun forgotPasswordOpensSiteInBrowser() {
        launch()
        tap("忘记密码？")
        val i = startedIntent()
        assertEquals(Intent.ACTION_VIEW, i.action)
        // The forgot-password link opens the site's fixed address in the browser.
        assertEquals("https://jalsavio.cn/", i.dataString)
    }

    @Test
    fun expiredTokenIsRefreshedAndSaved() {
        launch("demo")
        waitMain()
        val old = app.tokenStore.cachedToken!!
        // Expired with true, so the stub accepts a refresh, and the next profile load swaps in a
        // new token.
        stub.expireToken(old, true)
        clickText("我的")
        waitText("演示用户")
        waitUntil { app.tokenStore.cachedToken != old }
        assertTrue(stub.hits("auth/refresh") >= 1)
        // Stored too: after a restart the next request carries it, with no further refresh.
        val saved = app.tokenStore.cachedToken
        // Waits until the stored token flow emits the refreshed token, so the relaunch below reads
        // that token and not the old one.
        waitUntil { runBlocking { app.tokenStore.tokenFlow.first() } == saved }
        val refreshes = stub.hits("auth/refresh")
        val profiles = stub.hits("profile")
        scenario!!.close()
        // launch() without a user saves nothing and reads the token stored above, since the
        // @Before reset runs only between tests.
        launch()
        clickText("我的")
        waitUntil { stub.hits("profile") > profiles }
        // Gives a late refresh time to arrive before the refresh count is compared.
        Thread.sleep(500)
        assertEquals(refreshes, stub.hits("auth/refresh"))
        assertEquals(saved, app.tokenStore.cachedToken)
    }

    @Test
    fun logoutClearsSessionAndNextAccountSeesOwnData() {
        launch("demo")
        clickText("我的")
        waitText("demo@example.com")
        tap("退出登录")
        compose.onNodeWithText("退出").performClick()
        waitText("登 录")
        assertEquals(1, stub.hits("auth/logout"))
        assertNull(app.tokenStore.cachedToken)
        // The client cache directory is empty or gone, so no data from the first account remains.
        assertTrue(File(app.cacheDir, "client_cache").list().isNullOrEmpty())
        type("邮箱或用户名", "alice")
        type("密码", "alice1234")
        tap("登 录")
        clickText("我的")
        waitText("alice@example.com")
        // After signing in as alice, none of demo's profile shows.
        assertTrue(compose.onAllNodesWithText("演示用户").fetchSemanticsNodes().isEmpty())
    }
}
