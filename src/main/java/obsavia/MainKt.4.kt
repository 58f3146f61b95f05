package obsavia

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import obsavia.git.CommitInfo
import obsavia.git.GitCli
import obsavia.git.GitOperation
import obsavia.git.OperationIntent
import obsavia.git.RefLabel
import obsavia.git.RefTarget
import obsavia.git.StashEntry
import obsavia.git.WorkingFile
import obsavia.git.conflictSession
import obsavia.ui.DialogSpec
import obsavia.ui.MenuEntry
import obsavia.ui.NetState
import obsavia.ui.NetStatus
import obsavia.ui.changes.ConflictDraft
import obsavia.ui.preview.PreviewContent
import obsavia.ui.t
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

// Repository reload path: reads the working tree, stashes, operation and refs
// in the background and then updates the UI state.
private suspend fun appReloadWorking(
    cli: GitCli?,
    conflictDrafts: SnapshotStateMap<String, ConflictDraft>,
    operationBusy: MutableState<Boolean>,
    state: MutableState<RepoState?>,
    working: MutableState<List<WorkingFile>>,
    stashes: MutableState<List<StashEntry>>,
    operation: MutableState<GitOperation?>,
    draftSession: MutableState<String>,
    workingReloads: MutableState<Int>,
    loading: MutableState<Boolean>,
    refsSeen: MutableState<String>,
    scope: CoroutineScope,
    dialog: MutableState<DialogSpec?>,
    openGeneration: MutableState<Long>,
    commitListState: LazyListState,
    historyLock: Mutex,
    selected: MutableState<CommitInfo?>,
    historyError: MutableState<String?>,
    previewContent: MutableState<PreviewContent?>,
    view: MutableState<MainView>,
    stashSelected: MutableState<String?>,
    changesFocus: MutableState<String?>,
    hoveredRef: MutableState<RefTarget?>,
    query: MutableState<String>,
    preview: MutableState<OperationIntent?>,
    branchDrop: MutableState<Pair<RefLabel, RefLabel>?>,
    pullDialog: MutableState<Boolean>,
    menu: MutableState<List<MenuEntry>?>,
    scrollTarget: MutableState<String?>,
    net: MutableState<NetStatus?>,
    force: Boolean = false
) {
    if (appLambda28(operationBusy) && !force) return
    val activeGit = cli ?: return
    val activeState = appLambda8(state) ?: return
    try {
        val (fresh, stash, op) = withContext(Dispatchers.IO) {
            // Read status, stashes and operation state off the main thread.
            Triple(
                activeGit.status(),
                activeGit.stashList(),
                activeGit.currentOperation() to conflictSession(activeGit)
            )
        }
        // The read above suspends, so the open repository may have changed or an operation may
        // have started meanwhile; such stale results are dropped without touching the UI.
        if (appLambda8(state) !== activeState || appLambda28(operationBusy) && !force) return
        appLambda62(working, fresh)
        appLambda35(stashes, stash)
        appLambda38(operation, op.first)
        val previousSession = appLambda91(draftSession)
        // A different conflict session means any saved drafts belong to another conflict and are
        // discarded.
        if (op.second != previousSession) {
            conflictDrafts.clear()
        } else if (appLambda37(operation) == null && appLambda61(working).none { it.conflicted }) {
            conflictDrafts.clear()
        }
        // The new session is stored only after the comparison above, which needs the previous
        // value.
        appLambda92(draftSession, op.second)
        // Count completed snapshot installs, not starts.
        appLambda84(workingReloads, appLambda83(workingReloads) + 1)
        // A forced reload, or one while loading is in progress, stops after the working snapshot
        // and skips the refs check.
        if (appLambda11(loading) || force) return
        val refs = withContext(Dispatchers.IO) { activeState.repo.refsSnapshot() }
        // Refs can move without touching worktree files; reopen the history
        // in the background when they differ from the last seen snapshot.
        if (refs == appLambda86(refsSeen) || appLambda8(state) !== activeState || appLambda28(operationBusy)) return

        // Falls back to the repository directory when there is no work tree; with neither, history
        // is not reopened.
        val workTree = activeState.repo.workTree ?: activeState.repo.repository.directory ?: return
        appOpen(
            conflictDrafts, scope, state, dialog, operationBusy, openGeneration, loading,
            commitListState, historyLock, selected, historyError, refsSeen, previewContent,
            view, working, stashes, operation, draftSession, stashSelected, changesFocus,
            hoveredRef, query, preview, branchDrop, pullDialog, menu, scrollTarget, net,
            workTree, true
        )
    } catch (exception: CancellationException) {
        // Cancellation is rethrown so it ends the coroutine instead of showing up as a repository
        // read warning.
        throw exception
    } catch (exception: Exception) {
        // Errors are reported only if the same repository is still open.
        if (appLambda8(state) === activeState) {
            appLambda24(net, NetStatus(
                t("Couldn't read repository state", "读取仓库状态失败"),
                exception.message.orEmpty(),
                NetState.WARNING,
            ))
        }
    }
}

private fun appLambda151(watching: MutableState<Boolean?>): Boolean? {
    return watching.value
}

private fun appLambda152(watching: MutableState<Boolean?>, value: Boolean?) {
    watching.value = value
}

private fun appRunOpLambda159(refresh: Boolean) {
}
