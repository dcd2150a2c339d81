/*
 * Wraps the remote JalsavioApi calls for accounts, images, albums, shares, tokens, orders, plans,
 * tickets, versions and app config, so callers get plain results instead of ApiResponse wrappers.
 * Most methods follow one pattern: call the api, check the response's status (and data when a
 * result is expected), and either return the data or throw ApiException carrying the server
 * message, or a fixed fallback text when that message is blank. Only login, exchange and register
 * write to TokenStore, and only logout clears it. The failure-tolerant calls (logout,
 * registerOptions, strategies, versionHistory) return a default instead of throwing.
 */
package com.jalsavio.app.data

import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody

/**
 * The TokenStore is shared state. The saves here follow a successful auth response, and the clear
 * in logout follows the remote call whether or not that call succeeded.
 */
class JalsavioRepository(private val tokenStore: TokenStore) {

    /**
     * This is a getter, not a stored field, so every call reads ApiClient.api again and picks up
     * whatever instance ApiClient holds at that moment.
     */
    private val api: JalsavioApi get() = ApiClient.api

    /**
     * The account is trimmed once for the request and again for storage, so "  bob " is both sent
     * and saved as "bob". The password is passed through untouched.
     */
    suspend fun login(account: String, password: String): ApiResponse<LoginData> {
        val response = api.login(LoginRequest(account = account.trim(), password = password))
        if (response.status && response.data != null) {
            // The token is saved only when status is true and data is present. A failed login
            // still returns the response so the caller can read its message.
            tokenStore.save(response.data.token, account.trim())
        }
        return response
    }

    suspend fun logout() {
        // runCatching swallows any network or server failure, so the local token is always cleared
        // and the user ends up logged out locally even when the server call fails.
        runCatching { api.logout() }
        tokenStore.clear()
    }

    /**
     * Any exception or missing data yields null rather than an error.
     */
    suspend fun registerOptions(): RegisterOptions? =
        runCatching { api.registerOptions().data }.getOrNull()

    suspend fun captcha(): CaptchaData {
        val response = api.captcha()
        if (!response.status || response.data == null) {
            throw ApiException(response.message.ifBlank { "获取验证码失败" })
        }
        return response.data
    }

    /** 用 code 换取登录 token 并保存。 */
    suspend fun exchange(code: String): ApiResponse<LoginData> {
        val response = api.exchange(ExchangeRequest(code))
        // Unlike login, this also rejects a null or blank token. When the response has no user
        // object, the stored name falls back to the elvis default.
        if (response.status && response.data != null && !response.data.token.isNullOrBlank()) {
            tokenStore.save(response.data.token, response.data.user?.username ?: "")
        }
        return response
    }

    suspend fun register(body: RegisterRequest): ApiResponse<LoginData> {
        val response = api.register(body)
        if (response.status && response.data != null && !response.data.token.isNullOrBlank()) {
            // The saved name is body.username exactly as the caller sent it. Unlike login, it is
            // not trimmed.
            tokenStore.save(response.data.token, body.username)
        }
        return response
    }

    suspend fun profile(): UserProfile {
        val response = api.profile()
        if (!response.status || response.data == null) {
            throw ApiException(response.message.ifBlank { "获取账户信息失败" })
        }
        return response.data
    }

    /** 存储策略列表（上传时可传入 strategyId）；失败时返回空列表。 */
    suspend fun strategies(): List<StrategyItem> {
        // Only a false status or missing data maps to an empty list. A thrown network exception
        // from the api call still propagates to the caller.
        val response = api.strategies()
        return if (response.status && response.data != null) response.data.strategies else emptyList()
    }

    /**
     * This overload uploads without progress reporting and with no strategy, so no strategy_id
     * part is added.
     */
    suspend fun upload(file: File, mimeType: String? = null): UploadData =
        upload(file, NoUploadProgress, mimeType)

    /** 上传单张图片，文件部分经 [ProgressRequestBody] 包装以回报进度。 */
    suspend fun upload(
        file: File,
        onProgress: (Float) -> Unit,
        mimeType: String? = null,
        strategyId: Int? = null,
    ): UploadData {
        // 未显式指定 MIME 时，按扩展名推断。
        val resolvedMimeType = mimeType ?: when (file.extension.lowercase()) {
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            "png" -> "image/png"
            "heic", "heif" -> "image/heic"
            else -> "image/jpeg"
        }
        // When no MIME type is given, it is inferred from the lowercased extension. For example,
        // "IMG.PNG" gives "png" and so "image/png", "a.heif" gives "image/heic", and any unknown
        // or missing extension falls back to "image/jpeg". toMediaTypeOrNull returns null for a
        // malformed caller-supplied type instead of throwing.
        val body = ProgressRequestBody(
            file = file,
            contentType = resolvedMimeType.toMediaTypeOrNull(),
            onProgress = onProgress,
        )
        // The multipart form always carries the file under the field name "file", with the file's
        // own name as the filename.
        val builder = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", file.name, body)
        // Null, zero and negative ids are all skipped. For example, strategyId = 0 sends no
        // strategy_id part, while 3 sends "3".
        if (strategyId != null && strategyId > 0) {
            builder.addFormDataPart("strategy_id", strategyId.toString())
        }
        val part = builder.build()
        val response = api.upload(part)
        if (!response.status || response.data == null) {
            throw ApiException(response.message.ifBlank { "上传失败" })
        }
        return response.data
    }

    suspend fun images(page: Int, query: String? = null): PagedData<ImageItem> {
        // A blank or whitespace-only query is turned into null, so "" and "  " behave the same as
        // no search.
        val response = api.images(page, query?.ifBlank { null })
        if (!response.status || response.data == null) {
            throw ApiException(response.message.ifBlank { "获取图库失败" })
        }
        return response.data
    }

    suspend fun deleteImages(keys: List<String>) {
        val response = api.deleteImages(keys)
        // Only status is checked because no data is expected. A successful delete returns nothing.
        if (!response.status) throw ApiException(response.message.ifBlank { "删除失败" })
    }

    suspend fun deleteImage(key: String) {
        val response = api.deleteImage(key)
        if (!response.status) throw ApiException(response.message.ifBlank { "删除失败" })
    }

    suspend fun violations(page: Int): PagedData<ViolationItem> {
        val response = api.violations(page)
        if (!response.status || response.data == null) {
            throw ApiException(response.message.ifBlank { "获取违规记录失败" })
        }
        return response.data
    }

    /**
     * On success the server's message is returned, for the caller to display.
     */
    suspend fun appeal(id: Int): String? {
        val response = api.appeal(id)
        if (!response.status) throw ApiException(response.message.ifBlank { "申诉失败" })
        return response.message
    }

    suspend fun deleteViolation(id: Int) {
        val response = api.deleteViolation(id)
        if (!response.status) throw ApiException(response.message.ifBlank { "删除失败" })
    }

    // --- 相册 ---

    suspend fun myAlbums(page: Int): PagedData<AlbumItem> {
        val response = api.myAlbums(page)
        if (!response.status || response.data == null) {
            throw ApiException(response.message.ifBlank { "获取相册失败" })
        }
        return response.data
    }

    /**
     * All form values are strings, so permission is converted with toString, for example 1 becomes
     * "1".
     */
    suspend fun createAlbum(name: String, intro: String, permission: Int) {
        val response = api.createAlbum(
            mapOf("name" to name, "intro" to intro, "permission" to permission.toString())
        )
        if (!response.status) throw ApiException(response.message.ifBlank { "创建相册失败" })
    }

    suspend fun deleteAlbums(ids: List<Int>) {
        val response = api.deleteAlbums(ids)
        if (!response.status) throw ApiException(response.message.ifBlank { "删除相册失败" })
    }

    // --- 分享 ---

    suspend fun myShares(page: Int): PagedData<ShareItem> {
        val response = api.myShares(page)
        if (!response.status || response.data == null) {
            throw ApiException(response.message.ifBlank { "获取分享失败" })
        }
        return response.data
    }

    suspend fun deleteShares(ids: List<Int>) {
        val response = api.deleteShares(ids)
        if (!response.status) throw ApiException(response.message.ifBlank { "删除分享失败" })
    }

    // --- Token ---

    suspend fun myTokens(page: Int): PagedData<TokenItem> {
        val response = api.myTokens(page)
        if (!response.status || response.data == null) {
            throw ApiException(response.message.ifBlank { "获取 Token 失败" })
        }
        return response.data
    }

    /**
     * If no abilities are given, the new token gets the upload and list abilities listed in the
     * default.
     */
    suspend fun createToken(
        name: String,
        abilities: List<String> = listOf("image:upload", "image:list"),
    ): TokenCreated {
        val response = api.createToken(mapOf("name" to name, "abilities" to abilities))
        if (!response.status || response.data == null) {
            throw ApiException(response.message.ifBlank { "创建 Token 失败" })
        }
        return response.data
    }

    suspend fun deleteTokens(ids: List<Int>) {
        val response = api.deleteTokens(ids)
        if (!response.status) throw ApiException(response.message.ifBlank { "删除 Token 失败" })
    }

    // --- 账单 / 订单 ---

    suspend fun myOrders(page: Int): PagedData<OrderItem> {
        val response = api.myOrders(page)
        if (!response.status || response.data == null) {
            throw ApiException(response.message.ifBlank { "获取订单失败" })
        }
        return response.data
    }

    suspend fun cancelOrders(ids: List<Int>) {
        val response = api.cancelOrders(ids)
        if (!response.status) throw ApiException(response.message.ifBlank { "取消失败" })
    }

    // --- 套餐 / 订阅 ---

    suspend fun plans(): List<PlanItem> {
        val response = api.plans()
        if (!response.status || response.data == null) {
            throw ApiException(response.message.ifBlank { "获取套餐失败" })
        }
        return response.data
    }

    suspend fun redeem(code: String): String? {
        val response = api.redeem(mapOf("code" to code))
        if (!response.status) throw ApiException(response.message.ifBlank { "兑换失败" })
        return response.message
    }

    suspend fun subscribes(): List<SubscribeItem> {
        val response = api.subscribes()
        if (!response.status || response.data == null) {
            throw ApiException(response.message.ifBlank { "获取套餐失败" })
        }
        // The list is unwrapped from the response's subscribes field. Its fallback text matches
        // the one used in plans().
        return response.data.subscribes
    }

    // --- 工单 ---

    suspend fun myTickets(page: Int): PagedData<TicketItem> {
        val response = api.myTickets(page)
        if (!response.status || response.data == null) {
            throw ApiException(response.message.ifBlank { "获取工单失败" })
        }
        return response.data
    }

    suspend fun ticketDetail(issueNo: String): TicketDetailData {
        val response = api.ticketDetail(issueNo)
        if (!response.status || response.data == null) {
            throw ApiException(response.message.ifBlank { "获取工单详情失败" })
        }
        return response.data
    }

    suspend fun createTicket(title: String, level: Int, content: String) {
        val response = api.createTicket(
            mapOf("title" to title, "level" to level.toString(), "content" to content)
        )
        if (!response.status) throw ApiException(response.message.ifBlank { "提交工单失败" })
    }

    suspend fun replyTicket(issueNo: String, content: String) {
        val response = api.replyTicket(issueNo, mapOf("content" to content))
        if (!response.status) throw ApiException(response.message.ifBlank { "回复失败" })
    }

    suspend fun urgeTicket(issueNo: String) {
        val response = api.urgeTicket(issueNo)
        if (!response.status) throw ApiException(response.message.ifBlank { "催单失败" })
    }

    suspend fun closeTickets(issueNos: List<String>) {
        val response = api.closeTickets(issueNos)
        if (!response.status) throw ApiException(response.message.ifBlank { "关闭工单失败" })
    }

    // --- 版本 ---

    /** 获取最新版本信息。 */
    suspend fun version(): VersionInfo {
        val response = api.version()
        if (!response.status || response.data == null) {
            throw ApiException(response.message.ifBlank { "获取版本失败" })
        }
        return response.data
    }

    /** 获取云端更新日志；失败不抛出，返回默认的空记录。 */
    suspend fun versionHistory(): VersionHistory =
        runCatching { api.versionHistory() }.getOrDefault(VersionHistory())

    /** 获取应用配置。 */
    suspend fun appConfig(): AppConfig {
        val response = api.appConfig()
        if (!response.status || response.data == null) {
            throw ApiException(response.message.ifBlank { "获取配置失败" })
        }
        return response.data
    }

    // --- 下单 ---

    /** 套餐试算：coupon 非空时一并提交。 */
    suspend fun calcPlan(planId: Int, index: Int, coupon: String?): PlanCalc {
        // index is always sent, and coupon only when non-blank. So calcPlan(5, 0, " ") posts just
        // index=0 to plan 5.
        val params = mutableMapOf("index" to index.toString())
        if (!coupon.isNullOrBlank()) params["coupon"] = coupon
        val response = api.calcPlan(planId, params)
        if (!response.status || response.data == null) {
            // Any failure here, not only a bad coupon, falls back to the coupon-specific text when
            // the server message is blank.
            throw ApiException(response.message.ifBlank { "优惠码不可用" })
        }
        return response.data
    }

    suspend fun createOrder(
        planId: Int,
        priceIndex: Int,
        applyMode: String = "overlay",
        coupon: String? = null,
    ): OrderCreated {
        // apply_mode defaults to "overlay". The coupon rule is the same as in calcPlan, so a blank
        // coupon is left out of the request.
        val params = mutableMapOf("index" to priceIndex.toString(), "apply_mode" to applyMode)
        if (!coupon.isNullOrBlank()) params["coupon"] = coupon
        val response = api.createOrder(planId, params)
        if (!response.status || response.data == null) {
            throw ApiException(response.message.ifBlank { "下单失败" })
        }
        return response.data
    }

    /** 发起支付，返回服务端给出的支付数据。 */
    suspend fun orderPayment(orderId: Int, method: String, type: String? = null): Map<String, Any> {
        // The payment payload is returned as a raw map, and its keys depend on what the server
        // sends for the chosen method and type.
        val response = api.orderPayment(orderId, method, type)
        if (!response.status || response.data == null) {
            throw ApiException(response.message.ifBlank { "发起支付失败" })
        }
        return response.data
    }

    // --- 账户 ---

    suspend fun updatePassword(currentPassword: String, password: String, confirmation: String) {
        // The first argument, "password", is passed to updatePassword along with the form. The
        // confirmation is sent as given and is not compared with the new password here.
        val response = api.updatePassword(
            "password",
            mapOf(
                "current_password" to currentPassword,
                "password" to password,
                "password_confirmation" to confirmation,
            )
        )
        if (!response.status) throw ApiException(response.message.ifBlank { "修改密码失败" })
    }
}
