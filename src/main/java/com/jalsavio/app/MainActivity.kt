package com.jalsavio.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.jalsavio.app.data.AuthLink
import com.jalsavio.app.ui.LoadingBox
import com.jalsavio.app.ui.MainScreen
import com.jalsavio.app.ui.UpdateChecker
import com.jalsavio.app.ui.login.LoginScreen
import com.jalsavio.app.ui.theme.JalsavioTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        handleAuthLink(intent)
        setContent {
            JalsavioTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background,
                ) {
                    UpdateChecker()
                    JalsavioRoot()
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent keeps later reads of intent pointing at this newest link
        // rather than the launch one.
        setIntent(intent)
        handleAuthLink(intent)
    }

    // Hands the code from a jalsavio://auth deep link to the login flow and consumes the link.
    private fun handleAuthLink(intent: Intent?) {
        // Without an intent or a data URI there is no link to handle.
        val data = intent?.data ?: return
        if (data.scheme == "jalsavio" && data.host == "auth") {
            // getQueryParameter returns null when the link has no code, and that null is passed to
            // offer unchanged.
            AuthLink.offer(data.getQueryParameter("code"))
            // Clearing the data means a later pass over this same intent object stops at the null
            // check above.
            intent.data = null
        }
    }
}

@Composable
private fun JalsavioRoot() {
    val app = LocalContext.current.applicationContext as JalsavioApplication
    // Until the cache has loaded, the loading box is shown, so a signed-in user never briefly sees
    // the login screen.
    var ready by remember { mutableStateOf(false) }
    var loggedIn by remember { mutableStateOf(false) }

    // The Unit key runs this load only once while JalsavioRoot stays composed, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        app.tokenStore.loadCache()
        // A null or blank cached token counts as logged out.
        loggedIn = !app.tokenStore.cachedToken.isNullOrBlank()
        ready = true
    }

    when {
        !ready -> LoadingBox(fillMaxSize = false)
        !loggedIn -> LoginScreen(onLoggedIn = { loggedIn = true })
        else -> MainScreen(onLoggedOut = { loggedIn = false })
    }
}
