/*
 * Declares the site's JSON endpoints as Retrofit suspend functions, grouped by area. The relative
 * paths resolve against the base URL of the Retrofit instance that creates this interface. Nearly
 * every call returns an ApiResponse envelope around its payload; versionHistory alone decodes the
 * body directly. List endpoints take a page query defaulting to 1 and return PagedData. Batch
 * deletions use @HTTP with hasBody = true because Retrofit's @DELETE does not allow a request
 * body.
 */
package com.jalsavio.app.data

import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * JalsaVio 站点 JSON API（Retrofit 接口）。
 */
interface JalsavioApi {

    // ---------- 基础 / 认证 ----------
    @GET("config")
    suspend fun appConfig(): ApiResponse<AppConfig>

    @GET("version")
    suspend fun version(): ApiResponse<VersionInfo>

    /** 更新日志：GET history.json，直接返回 [VersionHistory]（无 ApiResponse 包装）。 */
    @GET("history.json")
    suspend fun versionHistory(): VersionHistory

    @GET("auth/captcha")
    suspend fun captcha(): ApiResponse<CaptchaData>

    @GET("auth/register-options")
    suspend fun registerOptions(): ApiResponse<RegisterOptions>

    /**
     * login, register and exchange all yield the same LoginData payload, so each sign-in route
     * ends in one result type.
     */
    @POST("auth/login")
    suspend fun login(@Body body: LoginRequest): ApiResponse<LoginData>

    @POST("auth/register")
    suspend fun register(@Body body: RegisterRequest): ApiResponse<LoginData>

    @POST("auth/exchange")
    suspend fun exchange(@Body body: ExchangeRequest): ApiResponse<LoginData>

    /**
     * Payloads typed Any are decoded by Gson into whatever JSON shape arrives, such as a map, list
     * or primitive.
     */
    @POST("auth/logout")
    suspend fun logout(): ApiResponse<Any>

    // ---------- 个人 / 用户 ----------
    @GET("profile")
    suspend fun profile(): ApiResponse<UserProfile>

    @GET("strategies")
    suspend fun strategies(): ApiResponse<StrategyList>

    @GET("my/subscribes")
    suspend fun subscribes(): ApiResponse<SubscribeList>

    /**
     * tab goes into the query string and defaults to "password"; the new password fields travel in
     * the string map body.
     */
    @PUT("my/settings")
    suspend fun updatePassword(
        @Query("tab") tab: String = "password",
        @Body body: Map<String, @JvmSuppressWildcards String>,
    ): ApiResponse<Any>

    // ---------- 图片 ----------
    @GET("images")
    suspend fun images(
        @Query("page") page: Int = 1,
        @Query("q") q: String? = null,
    ): ApiResponse<PagedData<ImageItem>>

    /**
     * The caller builds the whole multipart body, including parts and boundary, and it is sent
     * unchanged.
     */
    @POST("upload")
    suspend fun upload(@Body body: MultipartBody): ApiResponse<UploadData>

    /** 删除单张图片：DELETE images/{key}。 */
    @DELETE("images/{key}")
    suspend fun deleteImage(@Path("key") key: String): ApiResponse<Any>

    /** 批量删除：DELETE images，body 为 key 列表。 */
    @HTTP(method = "DELETE", path = "images", hasBody = true)
    suspend fun deleteImages(@Body keys: List<String>): ApiResponse<Any>

    // ---------- 相册 ----------
    @GET("my/albums")
    suspend fun myAlbums(@Query("page") page: Int = 1): ApiResponse<PagedData<AlbumItem>>

    @POST("my/albums")
    suspend fun createAlbum(@Body body: Map<String, String>): ApiResponse<Any>

    /**
     * Album ids go as a JSON array in the DELETE body, for example [3, 7]; shares, orders and
     * tokens use the same shape.
     */
    @HTTP(method = "DELETE", path = "my/albums", hasBody = true)
    suspend fun deleteAlbums(@Body ids: List<Int>): ApiResponse<Any>

    // ---------- 分享 ----------
    @GET("my/shares")
    suspend fun myShares(@Query("page") page: Int = 1): ApiResponse<PagedData<ShareItem>>

    @HTTP(method = "DELETE", path = "my/shares", hasBody = true)
    suspend fun deleteShares(@Body ids: List<Int>): ApiResponse<Any>

    // ---------- 套餐 ----------
    @GET("my/plans")
    suspend fun plans(): ApiResponse<List<PlanItem>>

    /**
     * The plan id fills the {plan} path segment, and the options travel as string pairs;
     * createOrder follows the same pattern.
     */
    @POST("my/plans/{plan}/calc")
    suspend fun calcPlan(
        @Path("plan") planId: Int,
        @Body body: Map<String, String>,
    ): ApiResponse<PlanCalc>

    @POST("my/orders/{plan}")
    suspend fun createOrder(
        @Path("plan") planId: Int,
        @Body body: Map<String, String>,
    ): ApiResponse<OrderCreated>

    @GET("my/orders/{id}/payment")
    suspend fun orderPayment(
        @Path("id") orderId: Int,
        @Query("method") method: String,
        @Query("type") type: String? = null,
    ): ApiResponse<Map<String, Any>>

    @GET("my/orders")
    suspend fun myOrders(@Query("page") page: Int = 1): ApiResponse<PagedData<OrderItem>>

    @HTTP(method = "DELETE", path = "my/orders", hasBody = true)
    suspend fun cancelOrders(@Body ids: List<Int>): ApiResponse<Any>

    // ---------- 卡密 ----------
    @POST("my/redeem")
    suspend fun redeem(@Body body: Map<String, String>): ApiResponse<Any>

    // ---------- Token ----------
    @GET("my/tokens")
    suspend fun myTokens(@Query("page") page: Int = 1): ApiResponse<PagedData<TokenItem>>

    @POST("my/tokens")
    suspend fun createToken(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<TokenCreated>

    @HTTP(method = "DELETE", path = "my/tokens", hasBody = true)
    suspend fun deleteTokens(@Body ids: List<Int>): ApiResponse<Any>

    // ---------- 工单 ----------
    @GET("my/tickets")
    suspend fun myTickets(@Query("page") page: Int = 1): ApiResponse<PagedData<TicketItem>>

    /**
     * Tickets are addressed by a string issue number, not an int id; reply, urge and close use it
     * as well.
     */
    @GET("my/tickets/{issueNo}")
    suspend fun ticketDetail(@Path("issueNo") issueNo: String): ApiResponse<TicketDetailData>

    @POST("my/tickets")
    suspend fun createTicket(@Body body: Map<String, String>): ApiResponse<Any>

    @POST("my/tickets/{issueNo}/reply")
    suspend fun replyTicket(
        @Path("issueNo") issueNo: String,
        @Body body: Map<String, String>,
    ): ApiResponse<Any>

    /** 催促工单：POST my/tickets/{issue_no}/urge */
    @POST("my/tickets/{issue_no}/urge")
    suspend fun urgeTicket(@Path("issue_no") issueNo: String): ApiResponse<Any>

    /**
     * Closing uses PUT with a list of issue numbers, unlike the DELETE bodies used for the other
     * batch actions.
     */
    @PUT("my/tickets/close")
    suspend fun closeTickets(@Body issueNos: List<String>): ApiResponse<Any>

    // ---------- 违规 ----------
    /** 违规列表：GET violations?page=N，PagedData。 */
    @GET("violations")
    suspend fun violations(@Query("page") page: Int = 1): ApiResponse<PagedData<ViolationItem>>

    /** 提交申诉：POST violations/{id}/appeal。 */
    @POST("violations/{id}/appeal")
    suspend fun appeal(@Path("id") id: Int): ApiResponse<Any>

    /** 删除违规记录：DELETE violations/{id}。 */
    @DELETE("violations/{id}")
    suspend fun deleteViolation(@Path("id") id: Int): ApiResponse<Any>
}
