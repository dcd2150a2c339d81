/*
 * Stores values as JSON files named by key under the app cache directory, reads them back by Type,
 * and reports freshness from file modification time; failures become null, Long.MAX_VALUE or
 * no-ops.
 */
package com.jalsavio.app.data

import android.content.Context
import com.google.gson.Gson
import java.io.File
import java.lang.reflect.Type

/**
 * 客户端本地磁盘缓存：每个 key 对应 cacheDir/client_cache 下的一个 JSON 文件。
 *
 *  - 失败降级：读不到/解析失败一律返回 null，写入/删除失败静默忽略。
 */
object ClientCache {
    private val gson = Gson()

    /**
     * Called on every access, so the folder is recreated if it was deleted.
     */
    private fun dir(ctx: Context): File {
        val d = File(ctx.cacheDir, "client_cache")
        if (!d.exists()) d.mkdirs()
        return d
    }

    private fun file(ctx: Context, key: String) = File(dir(ctx), "$key.json")

    fun <T> put(ctx: Context, key: String, value: T) {
        runCatching { file(ctx, key).writeText(gson.toJson(value)) }
    }

    /** 读取缓存；type 通过 TypeToken 描述（如 object : TypeToken<X>() {}.type）。 */
    fun <T> get(ctx: Context, key: String, type: Type): T? = runCatching {
        val f = file(ctx, key)
        // Gson returns null for empty file text, so an empty file also reads as a miss.
        if (!f.exists()) null else gson.fromJson<T>(f.readText(), type)
    }.getOrNull()

    /** 缓存有多久了（分钟）；越小说明越新鲜。文件不存在返回 Long.MAX_VALUE。 */
    fun ageMinutes(ctx: Context, key: String): Long = runCatching {
        val f = file(ctx, key)
        if (!f.exists()) Long.MAX_VALUE
        else (System.currentTimeMillis() - f.lastModified()) / 60000L
    }.getOrDefault(Long.MAX_VALUE)

    fun remove(ctx: Context, key: String) {
        runCatching { file(ctx, key).delete() }
    }

    fun clear(ctx: Context) {
        // Deletes only direct children; listFiles gives null if the folder can't be listed.
        runCatching { dir(ctx).listFiles()?.forEach { it.delete() } }
    }
}
