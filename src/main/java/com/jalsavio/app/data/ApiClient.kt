/*
 * Builds one shared OkHttp client and Retrofit service for the app API. Every request passes
 * through an interceptor that adds a bearer token from tokenProvider and a JSON Accept header. On
 * a 401, the authenticator calls refreshToken, stores the new token through tokenSaver and replays
 * the request. setTokenProvider should be called before authenticated calls: with no provider,
 * requests go out without Authorization and 401s are never retried. Both client and api are built
 * lazily on first use.
 */
package com.jalsavio.app.data

import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/** 单例 ApiClient，内置 Token 自动注入拦截器 */
object ApiClient {

    const val BASE_URL = "https://jalsavio.cn/app-api/"

    /** The API base in use: the system property jalsavio.baseUrl (runs and tests point it at the stub server), else BASE_URL. */
    val baseUrl: String get() = System.getProperty("jalsavio.baseUrl") ?: BASE_URL

    /** 提供当前 token */
    @Volatile
    internal var tokenProvider: (() -> String?)? = null

    /** Token 刷新成功后写回新 token */
    internal var tokenSaver: ((String) -> Unit)? = null

    fun setTokenProvider(provider: () -> String?) {
        tokenProvider = provider
    }

    fun setTokenSaver(saver: (String) -> Unit) {
        tokenSaver = saver
    }

    /**
     * 收到 401 时由 OkHttp Authenticator 自动刷新 JWT 并重放原请求。防死循环：
     *   1. 请求所带 token 已不是当前 token → 放弃；
     *   2. refresh 请求本身 401 → 不递归尝试。
     * 刷新成功后由 [tokenSaver] 写入新 token。
     */
    internal val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .authenticator(object : Authenticator {
                override fun authenticate(route: Route?, response: Response): Request? {
                    val current = tokenProvider?.invoke()
                    // A request that was sent with an older token is given up rather than
                    // refreshed again.
                    val sent = response.request.header("Authorization")
                    // 没 token（=未登录）直接放弃
                    if (current.isNullOrBlank()) return null
                    // 该请求所带 token 与当前 token 不一致 → 放弃
                    if (sent != "Bearer $current") return null
                    // 刷新接口本身 401 → 不递归
                    if (response.request.url.encodedPath.endsWith("auth/refresh")) return null
                    // This blocks the OkHttp thread handling the 401 until the refresh finishes; a
                    // null result passes the 401 on to the caller.
                    return runBlocking {
                        val newToken = refreshToken(current)
                        if (newToken == null) null
                        else {
                            tokenSaver?.invoke(newToken)
                            response.request.newBuilder()
                                .header("Authorization", "Bearer $newToken")
                                .build()
                        }
                    }
                }
            })
            .addInterceptor { chain ->
                val request = chain.request().newBuilder()
                // Blank tokens add no header, so logged-out requests carry no Authorization.
                tokenProvider?.invoke()?.let {
                    if (it.isNotBlank()) request.header("Authorization", "Bearer $it")
                }
                request.header("Accept", "application/json")
                chain.proceed(request.build())
            }
            .build()
    }

    /** 用现有 token 调用 /auth/refresh，返回新 JWT；失败返回 null */
    private suspend fun refreshToken(current: String): String? {
        return runCatching {
            // This is a separate client without the interceptor or authenticator, so a failing
            // refresh cannot re-enter authenticate.
            val c = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build()
            val body = FormBody.Builder().build()
            val req = Request.Builder()
                .url(baseUrl.trimEnd('/') + "/auth/refresh")
                .header("Authorization", "Bearer $current")
                .header("Accept", "application/json")
                .post(body)
                .build()
            c.newCall(req).execute().use { resp ->
                val text = resp.body?.string() ?: return null
                // A missing body, a non-2xx code, a false or absent status, or a missing
                // data.token all yield null; any thrown error also becomes null through getOrNull.
                if (!resp.isSuccessful) return null
                val o = JsonParser.parseString(text).asJsonObject
                val ok = o.get("status")?.asBoolean == true
                if (!ok) return null
                o.getAsJsonObject("data")?.get("token")?.asString
            }
        }.getOrNull()
    }

    /**
     * Retrofit is given the shared client, so every api call gets token injection and refresh.
     */
    val api: JalsavioApi by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(JalsavioApi::class.java)
    }
}
