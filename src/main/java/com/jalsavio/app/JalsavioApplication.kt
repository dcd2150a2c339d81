/*
 * Creates the app-wide token store and repository once at process start, and screens reach them
 * through the application context. ApiClient is wired to read the cached token on each request.
 * Coil also gets its image loader here.
 */
package com.jalsavio.app

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import com.jalsavio.app.data.ApiClient
import com.jalsavio.app.data.JalsavioRepository
import com.jalsavio.app.data.TokenStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class JalsavioApplication : Application(), ImageLoaderFactory {

    lateinit var repository: JalsavioRepository
        private set

    lateinit var tokenStore: TokenStore
        private set

    /**
     * SupervisorJob keeps one failed launch from cancelling the whole scope.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        tokenStore = TokenStore(this)
        repository = JalsavioRepository(tokenStore)
        // Because the lambda reads the cache lazily, requests see token changes without rewiring,
        // and before loading ends it may yield no token.
        ApiClient.tokenProvider = { tokenStore.cachedToken }
        // A token refreshed on a 401 is stored, so the next request carries it.
        ApiClient.tokenSaver = { t -> appScope.launch { tokenStore.save(t, tokenStore.cachedAccount) } }
        // JalsavioRoot also calls loadCache, so either call may finish first.
        appScope.launch { tokenStore.loadCache() }
    }

    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            .diskCache {
                DiskCache.Builder()
                    .directory(cacheDir.resolve("image_cache"))
                    .maxSizeBytes(1024 * 1024 * 1024L)
                    .build()
            }
            .respectCacheHeaders(false)
            .build()
    }
}
