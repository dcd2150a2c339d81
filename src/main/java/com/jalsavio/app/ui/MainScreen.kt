/*
 * The app's shell after sign-in: bottom tabs 图库 / 上传 / 我的, and a host for the profile's sub
 * pages with their title and a back arrow. The tabs' view models live in a store of this
 * session, cleared on leaving it, so a later sign-in never sees the previous account's data; a sub
 * page's view models live in a store of that page, cleared when it is left, so each visit loads
 * afresh.
 */
package com.jalsavio.app.ui

import android.app.Application
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import com.jalsavio.app.ui.gallery.GalleryScreen
import com.jalsavio.app.ui.more.AlbumsScreen
import com.jalsavio.app.ui.more.OrdersScreen
import com.jalsavio.app.ui.more.PlansScreen
import com.jalsavio.app.ui.more.RedeemScreen
import com.jalsavio.app.ui.more.SettingsScreen
import com.jalsavio.app.ui.more.SharesScreen
import com.jalsavio.app.ui.more.SubPage
import com.jalsavio.app.ui.more.SubscriptionsScreen
import com.jalsavio.app.ui.more.TicketsScreen
import com.jalsavio.app.ui.more.TokensScreen
import com.jalsavio.app.ui.more.UpdatesScreen
import com.jalsavio.app.ui.profile.ProfileScreen
import com.jalsavio.app.ui.upload.UploadScreen
import com.jalsavio.app.ui.violation.ViolationsScreen

private val tabs = listOf("图库" to Icons.Default.PhotoLibrary, "上传" to Icons.Default.CloudUpload, "我的" to Icons.Default.Person)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(onLoggedOut: () -> Unit) {
    val owner = rememberStoreOwner(Unit)
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var sub by rememberSaveable { mutableStateOf<SubPage?>(null) }
    // Kept here so the profile keeps its scroll position across tab switches.
    val profileScroll = rememberScrollState()
    BackHandler(enabled = sub != null) { sub = null }

    CompositionLocalProvider(LocalViewModelStoreOwner provides owner) {
        val page = sub
        if (page != null) {
            Scaffold(topBar = {
                TopAppBar(
                    title = { Text(page.title) },
                    navigationIcon = {
                        IconButton(onClick = { sub = null }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
                    },
                )
            }) { padding ->
                Box(Modifier.fillMaxSize().padding(padding)) {
                    CompositionLocalProvider(LocalViewModelStoreOwner provides rememberStoreOwner(page)) {
                        when (page) {
                            SubPage.VIOLATIONS -> ViolationsScreen()
                            SubPage.ALBUMS -> AlbumsScreen()
                            SubPage.SHARES -> SharesScreen()
                            SubPage.TOKENS -> TokensScreen()
                            SubPage.SUBSCRIBES -> SubscriptionsScreen()
                            SubPage.ORDERS -> OrdersScreen()
                            SubPage.PLANS -> PlansScreen()
                            SubPage.REDEEM -> RedeemScreen()
                            SubPage.TICKETS -> TicketsScreen()
                            SubPage.SETTINGS -> SettingsScreen()
                            SubPage.UPDATES -> UpdatesScreen()
                        }
                    }
                }
            }
        } else {
            Scaffold(bottomBar = {
                NavigationBar {
                    tabs.forEachIndexed { i, (label, icon) ->
                        NavigationBarItem(
                            selected = tab == i,
                            onClick = { tab = i },
                            icon = { Icon(icon, null) },
                            label = { Text(label) },
                        )
                    }
                }
            }) { padding ->
                Box(Modifier.fillMaxSize().padding(padding)) {
                    when (tab) {
                        0 -> GalleryScreen()
                        1 -> UploadScreen()
                        else -> ProfileScreen(onLoggedOut = onLoggedOut, onOpenSub = { sub = it }, scrollState = profileScroll)
                    }
                }
            }
        }
    }
}

/** A view-model store that lives while [key] stays the same in the composition. */
@Composable
private fun rememberStoreOwner(key: Any): ViewModelStoreOwner {
    val app = LocalContext.current.applicationContext as Application
    val owner = remember(key) {
        object : ViewModelStoreOwner, HasDefaultViewModelProviderFactory {
            override val viewModelStore = ViewModelStore()
            override val defaultViewModelProviderFactory = ViewModelProvider.AndroidViewModelFactory(app)
        }
    }
    DisposableEffect(owner) { onDispose { owner.viewModelStore.clear() } }
    return owner
}
