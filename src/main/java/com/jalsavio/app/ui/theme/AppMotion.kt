/*
 * Animation durations as compile-time Int constants in milliseconds, from Fast at 150 to Slow at
 * 350.
 */
package com.jalsavio.app.ui.theme

/** Motion tokens — durations in milliseconds. */
object AppMotion {
    const val Fast = 150
    const val Normal = 250
    const val Slow = 350
}
