package obsavia

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import obsavia.git.CommitInfo
import obsavia.git.GitCli
import obsavia.git.GitOperation
import obsavia.git.GitResult
import obsavia.git.OperationIntent
import obsavia.git.RefLabel
import obsavia.git.RefTarget
import obsavia.git.StashEntry
import obsavia.git.WorkingFile
import obsavia.ui.DialogSpec
import obsavia.ui.MenuEntry
import obsavia.ui.NetState
import obsavia.ui.NetStatus
import obsavia.ui.t
import obsavia.ui.changes.ConflictDraft
import obsavia.ui.preview.PreviewContent
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/** Run a fast mutating op off the main thread, then reload. */
private fun runOp(
    cli: GitCli?, workTree: File?, scope: CoroutineScope, operationBusy: MutableState<Boolean>, loading: MutableState<Boolean>, net: MutableState<NetStatus?>,
    runningOperation: RunningOperation, conflictDrafts: SnapshotStateMap<String, ConflictDraft>, state: MutableState<RepoState?>, working: MutableState<List<WorkingFile>>, stashes: MutableState<List<StashEntry>>,
    operation: MutableState<GitOperation?>, draftSession: MutableState<String>, workingReloads: MutableState<Int>, refsSeen: MutableState<String?>,
    dialog: MutableState<DialogSpec?>, openGeneration: MutableState<Long>, commitListState: LazyListState,
    historyLock: Mutex, selected: MutableState<CommitInfo?>, historyError: MutableState<String?>,
    previewContent: MutableState<PreviewContent?>, view: MutableState<MainView>, stashSelected: MutableState<String?>,
    changesFocus: MutableState<String?>, hoveredRef: MutableState<RefTarget>,
    query: MutableState<String>, preview: MutableState<OperationIntent?>,
    branchDrop: MutableState<Pair<RefLabel, RefLabel>?>, pullDialog: MutableState<Boolean>,
    menu: MutableState<List<MenuEntry>?>, scrollTarget: MutableState<String?>, running: NetStatus, finish: (GitResult) -> NetStatus?,
    refreshHistory: Boolean = false,
    onCompleted: (Boolean) -> Unit = {}, quiet: Boolean = false, op: (GitCli) -> GitResult
) {
    val git = cli ?: return; val dir = workTree ?: return
    // Only one op at a time, and none during a load. A rejected call never invokes onCompleted.
    if (operationBusy.value || loading.value) return
    operationBusy.value = true
    // Quiet ops only show the running status once they take longer than 400 ms.
    val progress = if (quiet) scope.launch { delay(400); net.value = running } else null
    if (!quiet) net.value = running
    scope.launch {
        var succeeded = false
        try {
            // NonCancellable lets the git command run to the end even if the scope is cancelled,
            // so the repository is never left mid-operation.
            val result = withContext(Dispatchers.IO + NonCancellable) { op(git) }
            // Stop the delayed status job first, or it could overwrite the result written below.
            progress?.cancel()
            // A user cancel that ends in failure shows a warning instead of whatever finish would
            // report.
            net.value = if (runningOperation.cancelled && !result.ok) NetStatus(
                t("Cancelled", "已取消"),
                t(
                    "The operation was interrupted. Anything already transferred stays; check the repository state.",
                    "操作已中断，已经传输的内容会保留；请核对仓库状态。",
                ),
                NetState.WARNING, output = result.output,
            ) else if (quiet && result.ok && result.lessons.isEmpty()) {
                // A quiet success with no lessons keeps the previous status and clears only the
                // running one, including one the delayed job already posted.
                net.value.takeUnless { it === running || it?.state == NetState.RUNNING }
            } else {
                finish(result)
            }
            // This is set before the refresh, so a refresh that throws still reports the op's own
            // success to onCompleted.
            succeeded = result.ok
            // result.ok means the op succeeded regardless of what the refresh does.
            reloadWorking(
                cli, conflictDrafts, operationBusy, state, working, stashes, operation,
                draftSession, workingReloads, loading, refsSeen, scope, dialog, openGeneration,
                commitListState, historyLock, selected, historyError, previewContent, view, stashSelected,
                changesFocus, hoveredRef, query, preview, branchDrop, pullDialog, menu, scrollTarget, net,
                refreshBranches = true,
            )
            // Reopen history after the op.
            if (refreshHistory) open(
                conflictDrafts, scope, state, dialog, operationBusy, openGeneration, loading, commitListState,
                historyLock, selected, historyError, refsSeen, previewContent, view, working, stashes,
                operation, draftSession, stashSelected, changesFocus, hoveredRef, query, preview, branchDrop,
                pullDialog, menu, scrollTarget, net, dir, exclusive = true,
            )
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            net.value = NetStatus(
                t("Couldn't refresh repository", "仓库刷新失败"),
                t("The operation has finished. Refresh the repository to see its current state.", "操作已结束，请刷新仓库以查看当前状态。"),
                NetState.WARNING, output = failure.message ?: failure.toString(),
            )
        } finally {
            // This also covers the path where op threw before the first cancel.
            progress?.cancel()
            // Cleared in finally so an exception can never lock out later operations.
            operationBusy.value = false
        }
        // Runs after the busy flag is cleared, so the callback may start another op. It is skipped
        // on cancellation.
        onCompleted(succeeded)
    }
}
