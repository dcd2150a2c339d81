/*
 * Delegates to the view model's clearCreated and takes no arguments of its own.
 */
package com.jalsavio.app.ui.more

internal class ClearCreatedAction(
    private val vm: TokensViewModel,
) : () -> Unit {

    override fun invoke() {
        vm.clearCreated()
    }
}
