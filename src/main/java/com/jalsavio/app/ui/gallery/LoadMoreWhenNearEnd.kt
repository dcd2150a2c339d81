/*
 * Asks the view model for more images when the last visible grid index nears the loaded total.
 */
package com.jalsavio.app.ui.gallery

import kotlinx.coroutines.flow.FlowCollector

internal class LoadMoreWhenNearEnd(private val vm: GalleryViewModel) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(pair: Pair<Int, Int>) {
        val (lastVisible, total) = pair
        // With total 30, an index of 27 or more triggers loading; a total of 0 never does.
        if (total > 0 && lastVisible >= total - 3) vm.loadMore()
    }
}
