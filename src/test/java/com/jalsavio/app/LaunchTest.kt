/*
 * Launch (issue: build and start): the app started as a user starts it shows the login screen.
 */
package com.jalsavio.app

import org.junit.Test

class LaunchTest : AppTest() {
    @Test
    fun signedOutLaunchShowsLoginScreen() {
        launch()
        waitText("JALSAVIO 图床")
        waitText("登 录")
    }
}
