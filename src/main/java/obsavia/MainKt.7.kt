package obsavia

import androidx.compose.runtime.MutableState
import obsavia.git.CommitInfo
import obsavia.git.HistoryQuery
import obsavia.ui.NetState
import obsavia.ui.NetStatus
import obsavia.ui.t
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// Opens the history for the given path and refs unless an operation is busy or the same query
// is already shown. A running seek is cancelled, and a newer call supersedes an older one
// through the open generation counter.
private fun showHistoryOf(
    scope: CoroutineScope,
    stateDelegate: MutableState<RepoState?>,
    operationBusyDelegate: MutableState<Boolean>,
    seekingDelegate: MutableState<Seek?>,
    openGenerationDelegate: MutableState<Long>,
    loadingDelegate: MutableState<Boolean>,
    historyLock: Mutex,
    historyErrorDelegate: MutableState<String?>,
    selectedDelegate: MutableState<CommitInfo?>,
    scrollTargetDelegate: MutableState<String?>,
    netDelegate: MutableState<NetStatus?>,
    path: String,
    refs: Set<String> = stateDelegate.value?.history?.query?.refs ?: emptySet(),
) {
    if (operationBusyDelegate.value) return
    val query = HistoryQuery(refs, path)
    val initial = stateDelegate.value
    if (initial?.history?.query == query) return
    seekingDelegate.value?.job?.cancel()
    openGenerationDelegate.value += 1
    val generation = openGenerationDelegate.value
    loadingDelegate.value = true
    scope.launch {
        try {
            historyLock.withLock {
                // A newer call may have bumped the counter while this one waited for the lock;
                // then it does nothing.
                if (generation != openGenerationDelegate.value) return@withLock
                val current = stateDelegate.value ?: return@withLock
                val history = withContext(Dispatchers.IO) { loadHistory(current, query) }
                // Discard the result if a newer load started or the state was replaced meanwhile.
                if (generation != openGenerationDelegate.value || stateDelegate.value !== current) {
                    history.history?.close()
                    return@withLock
                }
                // The old history is closed only once the new one has been accepted.
                current.history?.close()
                stateDelegate.value = history
                historyErrorDelegate.value = null
                val commits = history.result.commits
                // Keep the selected commit if its id is still in the new list, otherwise use the
                // default selection.
                selectedDelegate.value =
                    commits.firstOrNull { it.id == selectedDelegate.value?.id }
                        ?: defaultSelection(commits, history.headId)
                scrollTargetDelegate.value = selectedDelegate.value?.id
            }
        } catch (cancelled: CancellationException) {
            // Rethrown so that cancelling the coroutine ends it instead of being reported as a
            // read failure.
            throw cancelled
        } catch (failure: Exception) {
            // Failures from superseded loads are dropped silently.
            if (generation == openGenerationDelegate.value) {
                netDelegate.value = NetStatus(
                    t("Couldn't read history", "读取历史失败"),
                    failure.message ?: failure.toString(),
                    NetState.FAILED,
                )
            }
        } finally {
            // Only the newest load clears the flag, so an older one finishing late cannot hide a
            // newer load still running.
            if (generation == openGenerationDelegate.value) loadingDelegate.value = false
        }
    }
}
