/*
 * Builds the sign-in screen in Jetpack Compose. LoginScreen owns every form value as hoisted state
 * and passes values and change lambdas down to the stateless LoginForm, RegisterForm and
 * AuthField. Submission, the arithmetic captcha, error text, the loading flag and the register
 * options all live in LoginViewModel, so the screen only reads vm fields and calls vm methods. A
 * login/register tab strip appears only when registration is enabled, and a Crossfade swaps the
 * two forms under one shared primary button that branches on the same tab value. A pending code
 * held by AuthLink is cleared and exchanged through the view model as soon as the screen sees it.
 */
package com.jalsavio.app.ui.login

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AlternateEmail
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import com.jalsavio.app.JalsavioApplication
import com.jalsavio.app.data.AuthLink
import com.jalsavio.app.data.RegisterOptions
import com.jalsavio.app.ui.AppCard
import com.jalsavio.app.ui.PrimaryButton
import com.jalsavio.app.ui.theme.AppMotion
import com.jalsavio.app.ui.theme.AppShapes
import com.jalsavio.app.ui.theme.AppType
import com.jalsavio.app.ui.theme.Dimens

/** 登录 / 注册页：[auth] 为 0 时显示登录表单，为 1 时显示注册表单。 */
@Composable
fun LoginScreen(onLoggedIn: () -> Unit) {
    val context = LocalContext.current
    // The cast needs the process's Application to be JalsavioApplication, otherwise it throws
    // ClassCastException. It is used here only to prefill the login field from the token store's
    // cached account.
    val app = context.applicationContext as JalsavioApplication
    // viewModel() scopes the instance to the current ViewModelStoreOwner, so loading, error and
    // captcha state survive recomposition and configuration changes without being kept in this
    // function.
    val vm: LoginViewModel = viewModel()

    // 默认登录页；注册页是否可见由服务端开关决定。
    val auth = rememberSaveable { mutableStateOf(0) }            // 0：登录  1：注册
    // 用于在输入框之间移动焦点。
    val focus = LocalFocusManager.current

    // When no account is cached, orEmpty() starts the field as an empty string. rememberSaveable
    // keeps whatever the user typed across recreation, and the cached value is read only on the
    // first composition.
    var email by rememberSaveable { mutableStateOf(app.tokenStore.cachedAccount.orEmpty()) }
    var password by rememberSaveable { mutableStateOf("") }
    // This uses plain remember rather than rememberSaveable, so after the activity is recreated
    // the password is masked again.
    var passwordVisible by remember { mutableStateOf(false) }
    var regUsername by rememberSaveable { mutableStateOf("") }
    var regNickname by rememberSaveable { mutableStateOf("") }
    var regEmail by rememberSaveable { mutableStateOf("") }
    var regPassword by rememberSaveable { mutableStateOf("") }
    var regConfirm by rememberSaveable { mutableStateOf("") }
    // 注册密码明文开关独立于登录页。
    var regPasswordVisible by remember { mutableStateOf(false) }
    // The captcha answer is kept here, not in the view model, so it stays when the question is
    // refreshed and is passed verbatim to vm.register.
    var regCaptchaAnswer by rememberSaveable { mutableStateOf("") }
    // This is false while vm.options is still null, for example before the options have loaded. In
    // that case the screen shows only the login title and form, even though auth may still be set
    // to 1: shownAuth is the tab shown.
    val registerEnabled = vm.options?.enabled == true
    val shownAuth = if (registerEnabled) auth.value else 0

    // 切到注册页时清掉旧的错误提示，还没有验证码时拉取一道算术题。
    LaunchedEffect(auth.value) {
        // The effect is keyed on auth.value, so it runs again on every tab change, but it only
        // does work on the register tab. The isBlank check on captchaId means switching back and
        // forth reuses the existing question instead of fetching a new one each time.
        if (auth.value == 1) {
            vm.clearError()
            if (vm.captchaId.isBlank()) vm.refreshCaptcha()
        }
    }

    // 有待处理的授权口令时先清掉，再用它换取登录态。
    val pending = AuthLink.pendingCode
    LaunchedEffect(pending) {
        // AuthLink.clear() is called before exchange so that a later composition that reads
        // pendingCode again does not find the same code and submit it a second time. A null or
        // blank code does nothing.
        if (!pending.isNullOrBlank()) {
            AuthLink.clear()
            vm.exchange(pending, onLoggedIn)
        }
    }

    // The children are painted in order: the coloured brand band, then its fading edge, then the
    // scrolling column. This makes the logo and card sit on top of the band.
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Box(
            Modifier.fillMaxWidth().height(BrandBandHeight)
                .clip(RoundedCornerShape(bottomStart = Dimens.radiusXl, bottomEnd = Dimens.radiusXl))
                .background(MaterialTheme.colorScheme.primary),
        )
        // 品牌带底边的渐变过渡
        Box(
            Modifier.fillMaxWidth().height(BrandBandHeight).padding(top = BrandBandHeight - 28.dp)
                .background(Brush.verticalGradient(listOf(MaterialTheme.colorScheme.primary.copy(alpha = 0.55f), MaterialTheme.colorScheme.primary.copy(alpha = 0f)))),
        )
        // verticalScroll comes before imePadding, so when the keyboard is open the column shrinks
        // and its content can still be scrolled up to the lower fields.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(horizontal = Dimens.pagePadding),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The top spacer reuses the top-bar height, so the logo starts at the same offset as
            // pages that have a toolbar.
            Spacer(Modifier.height(Dimens.topBarHeight))
            Box(
                Modifier.size(Dimens.avatar).clip(AppShapes.card).background(MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.16f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Default.Bolt, null, Modifier.size(Dimens.iconXl), MaterialTheme.colorScheme.onPrimary)
            }
            Spacer(Modifier.height(Dimens.space3))
            Text("JALSAVIO 图床", color = MaterialTheme.colorScheme.onPrimary, style = AppType.display)
            Spacer(Modifier.height(Dimens.space1))
            Text("随时上传、管理与外链你的图片", color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.82f), style = AppType.caption)

            Spacer(Modifier.height(Dimens.space5))

            // 登录与注册共用同一张 AppCard，带轻微阴影。
            AppCard(
                Modifier.shadow(24.dp, AppShapes.card, ambientColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.25f)),
            ) {
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                    // 注册开启时显示登录/注册分段开关，关闭时只保留登录流程。
                    if (registerEnabled) {
                        // The tab index passed back by SegmentedTabs is written straight into
                        // auth, so segment order (login first, register second) must match the 0/1
                        // encoding.
                        SegmentedTabs(auth.value, { auth.value = it })
                        Spacer(Modifier.height(Dimens.space4))
                    } else {
                        Text("账号登录", color = MaterialTheme.colorScheme.onSurface, style = AppType.title)
                        Spacer(Modifier.height(Dimens.space3))
                    }

                    // Crossfade briefly composes both the old and the new mode during its 150 ms
                    // fade, which is why each branch reads the captured mode and not shownAuth.
                    // Typed values survive switching because they live in LoginScreen, not in the
                    // forms.
                    Crossfade(targetState = shownAuth, animationSpec = tween(AppMotion.Fast), label = "auth") { mode ->
                        if (mode == 0) {
                            // The last lambda is the IME Done action on the password field. It
                            // calls vm.login with the current email and password, the same call
                            // the primary button makes.
                            LoginForm(email, { email = it }, password, { password = it }, passwordVisible, { passwordVisible = !passwordVisible }, focus, { vm.login(email, password, onLoggedIn) })
                        } else {
                            // Every field value and setter is passed in, so RegisterForm keeps no
                            // state of its own. The email hint is recomputed from vm.options on
                            // each composition.
                            RegisterForm(
                                regUsername, { regUsername = it },
                                regNickname, { regNickname = it },
                                regEmail, { regEmail = it },
                                regPassword, { regPassword = it },
                                regConfirm, { regConfirm = it },
                                regPasswordVisible, { regPasswordVisible = !regPasswordVisible },
                                vm.captcha, vm.captchaLoading, regCaptchaAnswer, { regCaptchaAnswer = it },
                                { vm.refreshCaptcha() }, emailHint(vm.options), focus,
                                {
                                    // Clearing focus before submitting takes the caret off the
                                    // answer field, so the keyboard can close while the request
                                    // runs.
                                    focus.clearFocus()
                                    // vm.register reports whether email verification is pending;
                                    // only without it was a token saved, so only then does
                                    // onLoggedIn run.
                                    vm.register(regUsername, regNickname, regEmail, regPassword, regConfirm, regCaptchaAnswer,
                                        onSuccess = { needVerify ->
                                            Toast.makeText(context, if (needVerify) "注册成功，验证邮件已发送到你的邮箱" else "注册成功，已自动登录", Toast.LENGTH_SHORT).show()
                                            if (!needVerify) onLoggedIn()
                                        })
                                },
                            )
                        }
                    }

                    // One error slot is shared by both tabs. It is cleared explicitly only when
                    // entering the register tab, so an error from registering can still be visible
                    // after switching back to login.
                    AnimatedError(vm.error)

                    Spacer(Modifier.height(Dimens.space4))
                    // The label and the action both branch on shownAuth, the tab shown.
                    // vm.loading drives the button's loading state while either request is
                    // running.
                    PrimaryButton(
                        if (shownAuth == 0) "登 录" else "注 册并登录",
                        {
                            focus.clearFocus()
                            if (shownAuth == 0) vm.login(email, password, onLoggedIn)
                            else vm.register(regUsername, regNickname, regEmail, regPassword, regConfirm, regCaptchaAnswer,
                                onSuccess = { needVerify ->
                                    Toast.makeText(context, if (needVerify) "注册成功，验证邮件已发送到你的邮箱" else "注册成功，已自动登录", Toast.LENGTH_SHORT).show()
                                    if (!needVerify) onLoggedIn()
                                })
                        },
                        loading = vm.loading,
                    )

                    Spacer(Modifier.height(Dimens.space4))
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        HorizontalDivider(Modifier.weight(1f), color = MaterialTheme.colorScheme.outlineVariant)
                        Text(
                            "或",
                            Modifier.padding(horizontal = Dimens.space2),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = AppType.micro,
                        )
                        HorizontalDivider(Modifier.weight(1f), color = MaterialTheme.colorScheme.outlineVariant)
                    }
                    Spacer(Modifier.height(Dimens.space3))
                    // This starts the bridge activity with an explicit Intent inside the app;
                    // nothing on this screen waits for a result from it.
                    OutlinedButton(
                        onClick = { context.startActivity(Intent(context, AuthBridgeActivity::class.java)) },
                        modifier = Modifier.fillMaxWidth().height(Dimens.buttonHeight),
                        shape = AppShapes.button,
                    ) {
                        Text("浏览器授权登录", style = AppType.bodyStrong)
                    }
                    Spacer(Modifier.height(Dimens.space2))
                    Text(
                        "已在浏览器登录过？点这里免密码进入",
                        Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        style = AppType.micro,
                    )
                    // The forgot-password link appears only on the login tab. It opens the website
                    // in whatever app handles ACTION_VIEW for that URI.
                    if (shownAuth == 0) {
                        Spacer(Modifier.height(Dimens.space1))
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                            TextButton(onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://jalsavio.cn/"))) }) {
                                Text("忘记密码？", style = AppType.caption)
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(Dimens.space4))
            // The footer text follows the tab value, so it changes in step with the button label.
            Text(
                if (shownAuth == 0) "使用你在 jalsavio.cn 的账号密码登录" else "注册后自动登录，账号与网页端通用",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = AppType.caption,
            )
            Spacer(Modifier.height(Dimens.space6))
        }
    }
}

/**
 * The band is 320 dp tall. The gradient strip below it pads its top by 320 − 28 = 292 dp, so it
 * paints only the band's last 28 dp, fading from 55% primary to transparent.
 */
private val BrandBandHeight = 320.dp
/**
 * The captcha question box uses this fixed height so that it lines up with the OutlinedTextField
 * next to it.
 */
private val FieldHeight = 56.dp  // 验证码题目框高度，与输入框等高

/** 注册邮箱提示语：白名单开启且有域名时列出前几个合法域名，否则为空。 */
internal fun emailHint(options: RegisterOptions?): String {
    // A null options object or a null domain list both become an empty list here, which falls
    // through to the empty hint.
    val domains = options?.emailDomains.orEmpty()
    return when {
        // With five domains and the whitelist on, the first four are joined with " / " and the "等"
        // suffix is appended. With three domains, all three are listed with no suffix. With the
        // whitelist off or null, the result is "" even if domains exist.
        domains.isNotEmpty() && options?.emailWhitelist == true -> "支持邮箱：" + domains.take(4).joinToString(" / ") + if (domains.size > 4) " 等" else ""
        else -> ""
    }
}

/** 分段 tab 开关（登录/注册）：选中段的背景与文字颜色带过渡动画。 */
@Composable
private fun SegmentedTabs(selected: Int, onSelect: (Int) -> Unit) {
    // The outer row paints a surfaceVariant track, and each segment paints primary at an animated
    // alpha on top of it. An unselected segment at alpha 0 lets the track show through.
    Row(
        Modifier.fillMaxWidth().clip(AppShapes.field).background(MaterialTheme.colorScheme.surfaceVariant).padding(Dimens.space1),
    ) {
        listOf("登录", "注册").forEachIndexed { index, label ->
            val active = selected == index
            // Both animation calls run inside forEachIndexed, which is safe here only because the
            // label list is fixed at two entries and keeps its order between compositions.
            val alpha by animateFloatAsState(if (active) 1f else 0f, tween(AppMotion.Fast), label = "tab-alpha")
            val textColor by animateColorAsState(
                if (active) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
                tween(AppMotion.Fast), label = "tab-label",
            )
            // weight(1f) splits the row evenly, so each segment takes half the width whatever its
            // label length. A click reports the segment's index even when that segment is already
            // selected.
            Box(
                Modifier
                    .weight(1f)
                    .clip(AppShapes.buttonSmall)
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = alpha))
                    .clickable { onSelect(index) }
                    .padding(vertical = Dimens.space2),
                contentAlignment = Alignment.Center,
            ) {
                Text(label, color = textColor, style = AppType.bodyStrong)
            }
        }
    }
}

/**
 * This is a stateless login form. The first field takes either an email or a username, and
 * pressing Done on the password field calls onSubmit.
 */
@Composable
internal fun LoginForm(
    email: String,
    onEmail: (String) -> Unit,
    password: String,
    onPassword: (String) -> Unit,
    passwordVisible: Boolean,
    onToggleVisible: () -> Unit,
    focus: FocusManager,
    onSubmit: () -> Unit,
) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
        // The Email keyboard type only affects which soft keyboard appears; it does not stop a
        // username from being entered. Next moves focus down to the password field.
        AuthField(email, onEmail, "邮箱或用户名", Icons.Default.Person, KeyboardType.Email, ImeAction.Next, onNext = { focus.moveFocus(FocusDirection.Down) })
        Spacer(Modifier.height(Dimens.space3))
        AuthField(
            password, onPassword, "密码", Icons.Default.Lock, KeyboardType.Text, ImeAction.Done, onDone = onSubmit,
            password = true, passwordVisible = passwordVisible, onToggleVisible = onToggleVisible,
        )
    }
}

/**
 * This is a stateless registration form: five text fields followed by the captcha row, with every
 * value and callback supplied by LoginScreen.
 */
@Composable
internal fun RegisterForm(
    username: String,
    onUsername: (String) -> Unit,
    nickname: String,
    onNickname: (String) -> Unit,
    email: String,
    onEmail: (String) -> Unit,
    password: String,
    onPassword: (String) -> Unit,
    confirm: String,
    onConfirm: (String) -> Unit,
    passwordVisible: Boolean,
    onToggleVisible: () -> Unit,
    captchaQuestion: String?,
    captchaLoading: Boolean,
    captchaAnswer: String,
    onCaptchaAnswer: (String) -> Unit,
    onRefreshCaptcha: () -> Unit,
    hint: String,
    focus: FocusManager,
    onSubmit: () -> Unit,
) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
        AuthField(username, onUsername, "用户名", Icons.Default.Person, KeyboardType.Text, ImeAction.Next, onNext = { focus.moveFocus(FocusDirection.Down) })
        Spacer(Modifier.height(Dimens.space3))
        AuthField(nickname, onNickname, "昵称", Icons.Default.Badge, KeyboardType.Text, ImeAction.Next, onNext = { focus.moveFocus(FocusDirection.Down) })
        Spacer(Modifier.height(Dimens.space3))
        AuthField(
            email, onEmail, "邮箱", Icons.Default.AlternateEmail, KeyboardType.Email, ImeAction.Next, onNext = { focus.moveFocus(FocusDirection.Down) },
            supporting = hint.ifBlank { null },
        )
        Spacer(Modifier.height(Dimens.space3))
        // The password and confirm fields share one visibility flag and one toggle, so tapping the
        // eye icon on either field reveals or masks both.
        AuthField(
            password, onPassword, "密码（至少 8 位）", Icons.Default.Lock, KeyboardType.Text, ImeAction.Next, onNext = { focus.moveFocus(FocusDirection.Down) },
            password = true, passwordVisible = passwordVisible, onToggleVisible = onToggleVisible,
        )
        Spacer(Modifier.height(Dimens.space3))
        AuthField(
            confirm, onConfirm, "确认密码", Icons.Default.Lock, KeyboardType.Text, ImeAction.Next, onNext = { focus.moveFocus(FocusDirection.Down) },
            password = true, passwordVisible = passwordVisible, onToggleVisible = onToggleVisible,
        )
        Spacer(Modifier.height(Dimens.space3))
        // 算术验证码：点题目或刷新按钮换一题，右侧填写答案。
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Tapping anywhere on the question box calls onRefreshCaptcha. Unlike the refresh
            // IconButton, this box is not disabled while a question is loading.
            Row(
                Modifier
                    .height(FieldHeight)
                    .clip(AppShapes.field)
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .clickable { onRefreshCaptcha() }
                    .padding(horizontal = Dimens.space3),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // While a new question is loading, a small spinner takes the place of the
                // calculator icon, and the previous question text stays visible beside it.
                if (captchaLoading) {
                    CircularProgressIndicator(Modifier.size(Dimens.iconXs), color = MaterialTheme.colorScheme.primary, strokeWidth = 2.dp)
                } else {
                    Icon(Icons.Default.Calculate, null, Modifier.size(Dimens.iconXs), MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Spacer(Modifier.width(Dimens.space2))
                // A null question, for example before the first fetch completes, shows a
                // tap-to-fetch prompt instead.
                Text(captchaQuestion ?: "点此获取", color = MaterialTheme.colorScheme.onSurface, style = AppType.bodyStrong)
            }
            Spacer(Modifier.width(Dimens.space2))
            // The length limit is checked on the raw input before filtering. For example, typing
            // "12a" (3 chars) is stored as "12", while any 5-character input is rejected whole and
            // the previous value is kept.
            OutlinedTextField(
                value = captchaAnswer,
                // 最多 4 个字符，只保留数字和负号
                onValueChange = { if (it.length <= 4) onCaptchaAnswer(it.filter { c -> c.isDigit() || c == '-' }) },
                singleLine = true,
                textStyle = AppType.body,
                label = { Text("答案", style = AppType.caption) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { onSubmit() }),
                modifier = Modifier.weight(1f),
                shape = AppShapes.field,
            )
            Spacer(Modifier.width(Dimens.space1))
            // This button is disabled while captchaLoading is true, so it cannot start a second
            // fetch on top of one already running.
            IconButton(onClick = onRefreshCaptcha, enabled = !captchaLoading, content = RefreshCaptchaIcon)
        }
    }
}

/** 登录/注册共用输入框。[password]=true 时用 PasswordVisualTransformation + 末端显示/隐藏切换；[supporting] 显示在框下方做提示。 */
@Composable
private fun AuthField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    icon: ImageVector,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Next,
    onNext: (() -> Unit)? = null,
    onDone: (() -> Unit)? = null,
    password: Boolean = false,
    passwordVisible: Boolean = false,
    onToggleVisible: (() -> Unit)? = null,
    supporting: String? = null,
) {
    // For password fields, the keyboard type is forced to KeyboardType.Password whatever was
    // passed in. Both onNext and onDone handlers are always installed, but only the one matching
    // imeAction fires, and a null callback does nothing.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = true,
        textStyle = AppType.body,
        label = { Text(label, style = AppType.caption) },
        leadingIcon = {
            Icon(icon, null, Modifier.size(Dimens.iconSm), MaterialTheme.colorScheme.onSurfaceVariant)
        },
        trailingIcon = if (password && onToggleVisible != null) {
            {
                IconButton(onClick = onToggleVisible) { AuthFieldTrailingIcon(passwordVisible)() }
            }
        } else null,
        supportingText = supporting?.let { { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = AppType.micro) } },
        visualTransformation = when {
            // Non-password fields are never masked. Password fields are shown in plain text only
            // while passwordVisible is true, so the icon and the masking always flip together.
            !password -> VisualTransformation.None
            passwordVisible -> VisualTransformation.None
            else -> PasswordVisualTransformation()
        },
        keyboardOptions = KeyboardOptions(keyboardType = if (password) KeyboardType.Password else keyboardType, imeAction = imeAction),
        keyboardActions = KeyboardActions(onNext = { onNext?.invoke() }, onDone = { onDone?.invoke() }),
        shape = AppShapes.field,
        modifier = Modifier.fillMaxWidth(),
    )
}

/** 有错误时显示的错误提示条（带显隐动画）。 */
@Composable
private fun AnimatedError(message: String?) {
    // The bar is shown while message is non-null. During the exit animation the content is still
    // composed with a null message, so orEmpty() renders an empty string until the bar has
    // disappeared.
    AnimatedVisibility(visible = message != null) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = Dimens.space2)
                .clip(AppShapes.cardSmall)
                .background(MaterialTheme.colorScheme.errorContainer)
                .padding(horizontal = Dimens.space3, vertical = Dimens.space2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon uses the error colour and the text uses onErrorContainer, both drawn on the
            // errorContainer background set in the row's modifier chain.
            Icon(Icons.Default.ErrorOutline, null, Modifier.size(Dimens.iconXs), MaterialTheme.colorScheme.error)
            Spacer(Modifier.width(Dimens.space2))
            Text(message.orEmpty(), color = MaterialTheme.colorScheme.onErrorContainer, style = AppType.caption)
        }
    }
}
