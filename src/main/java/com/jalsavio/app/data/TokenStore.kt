/*
 * Stores an auth token and account name in DataStore preferences and mirrors them in volatile
 * fields, so code that cannot suspend can read them. Call loadCache at startup before relying on
 * the cached values.
 */
package com.jalsavio.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** The app's one preferences store (token and account). */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "jalsavio")

class TokenStore(private val context: Context) {
    private val tokenKey = stringPreferencesKey("token")
    private val accountKey = stringPreferencesKey("account")

    /**
     * Set before the DataStore edit in save and clear, so readers see the new value even while the
     * write is still in progress.
     */
    @Volatile
    var cachedToken: String? = null
        private set
    @Volatile
    var cachedAccount: String? = null
        private set

    /**
     * Emits the stored token on every preferences change, whereas cachedToken changes only through
     * this class's methods.
     */
    val tokenFlow: Flow<String?> = context.dataStore.data.map { it[tokenKey] }

    suspend fun loadCache() {
        val prefs = context.dataStore.data.first()
        cachedToken = prefs[tokenKey]
        cachedAccount = prefs[accountKey]
    }

    suspend fun save(token: String?, account: String?) {
        cachedToken = token
        cachedAccount = account
        context.dataStore.edit {
            if (token != null) it[tokenKey] = token else it.remove(tokenKey)
            if (account != null) it[accountKey] = account else it.remove(accountKey)
        }
    }

    suspend fun clear() {
        cachedToken = null
        cachedAccount = null
        // Removes every key in the store, not only token and account.
        context.dataStore.edit { it.clear() }
    }
}
