/*
 * Forwards to loadMore with the same lock, repository state and loading flag, unchanged.
 */
package obsavia

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.sync.Mutex

suspend fun loadMoreHistory(
    historyLock: Mutex,
    state: MutableState<RepoState?>,
    loadingMore: MutableState<Boolean>,
) {
    loadMore(historyLock, state, loadingMore)
}
