/*
 * Turns UpdatesViewModel.load into a no-argument callback object.
 */
package com.jalsavio.app.ui.more

/** 重新加载。 */
@JvmInline
internal value class UpdatesLoadAction(private val vm: UpdatesViewModel) : () -> Unit {
    override fun invoke() {
        vm.load()
    }
}
