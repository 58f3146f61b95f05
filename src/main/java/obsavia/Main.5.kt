package obsavia

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import obsavia.git.OperationIntent
import obsavia.git.SearchResult
import obsavia.ui.NetState
import obsavia.ui.NetStatus
import obsavia.ui.t
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

private fun copyToClipboard(
    clipboard: ClipboardManager,
    operationBusy: MutableState<Boolean>,
    net: MutableState<NetStatus>,
    text: String,
) {
    clipboard.setText(AnnotatedString(text))
    // While an operation runs, its status is left in place.
    if (!operationBusy.value)
        net.value = NetStatus(t("Copied to clipboard", "已复制到剪贴板"), "", NetState.DONE)
}

private fun previewOperation(
    operationBusy: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    preview: MutableState<OperationIntent?>,
    intent: OperationIntent,
) {
    if (operationBusy.value || loading.value) return
    preview.value = intent
}

private fun interactiveBaseChanged(
    operationBusy: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    interactiveBase: MutableState<String>,
    text: String,
) {
    if (operationBusy.value || loading.value) return
    interactiveBase.value = text
}

private fun filteredValue(filtered: MutableState<Filtered>): Filtered = filtered.value

private fun setFiltered(filtered: MutableState<Filtered>, value: Filtered) {
    filtered.value = value
}

private fun searchValue(search: MutableState<SearchResult>): SearchResult = search.value

private fun setSearch(search: MutableState<SearchResult>, value: SearchResult) {
    search.value = value
}

// Pages in more history commits; with a target, keeps paging until that commit is indexed.
private suspend fun loadMore(
    historyLock: Mutex,
    state: MutableState<RepoState?>,
    loadingMore: MutableState<Boolean>,
    target: String? = null,
): Boolean {
    while (true) {
        val snapshot = state.value ?: return false
        if (target != null && snapshot.indexById.containsKey(target)) return true
        if (!snapshot.result.truncated || snapshot.history == null) return false
        val increment =
            if (target == null) 2000
            else snapshot.result.commits.size.coerceAtLeast(2000)
        loadingMore.value = true
        try {
            historyLock.withLock {
                // If another load replaced the state while waiting for the lock, this pass skips
                // loading and the loop re-checks the newer snapshot.
                if (state.value === snapshot) {
                    state.value = withContext(Dispatchers.IO) { snapshot.loadMore(increment) }
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation is not swallowed by the generic catch below.
            throw e
        } catch (e: Exception) {
            // Any other failure stops paging.
            return false
        } finally {
            // Cleared on success, failure and cancellation alike.
            loadingMore.value = false
        }
        // Without a target, each call loads one page.
        if (target == null) return true
    }
}
