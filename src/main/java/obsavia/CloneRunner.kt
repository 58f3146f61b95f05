/*
 * Clones a repository from url under parent, then opens the result in the app. The clone runs on
 * Dispatchers.IO, and the net status shows it as running before it starts and shows the described
 * outcome after it ends. If the clone succeeds, the directory built from parent and name is opened
 * through appOpen, which receives all of the UI state unchanged. operationBusy is cleared before
 * appOpen runs and again in finally, so it is reset even when the clone throws or the coroutine is
 * cancelled.
 */
package obsavia

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import obsavia.git.CommitInfo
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
import obsavia.ui.describeAction
import obsavia.ui.t
import obsavia.ui.changes.ConflictDraft
import obsavia.ui.preview.PreviewContent

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex

/**
 * Must be called from a coroutine. Apart from net and operationBusy, every parameter is only
 * passed through to appOpen.
 */
internal suspend fun runClone(
    url: String,
    parent: File,
    name: String,
    state: MutableState<RepoState?>,
    dialog: MutableState<DialogSpec?>,
    selected: MutableState<CommitInfo?>,
    view: MutableState<MainView>,
    operation: MutableState<GitOperation?>,
    stashSelected: MutableState<String?>,
    preview: MutableState<OperationIntent?>,
    query: MutableState<String>,
    commitListState: LazyListState,
    scrollTarget: MutableState<String?>,
    net: MutableState<NetStatus?>,
    historyError: MutableState<String?>,
    historyLock: Mutex,
    working: MutableState<List<WorkingFile>>,
    previewContent: MutableState<PreviewContent?>,
    stashes: MutableState<List<StashEntry>>,
    hoveredRef: MutableState<RefTarget?>,
    operationBusy: MutableState<Boolean>,
    conflictDrafts: SnapshotStateMap<String, ConflictDraft>,
    draftSession: MutableState<String?>,
    changesFocus: MutableState<String?>,
    pullDialog: MutableState<Boolean>,
    menu: MutableState<List<MenuEntry>?>,
    branchDrop: MutableState<Pair<RefLabel, RefLabel>?>,
    refsSeen: MutableState<String?>,
    loading: MutableState<Boolean>,
    openGeneration: MutableState<Long>,
    scope: CoroutineScope,
) {
    // The same label serves both the running status and describeAction's final message.
    val label = t("Cloning", "正在克隆")
    net.value = NetStatus(label, name, NetState.RUNNING)
    try {
        // Suspends the caller until cloneResult returns; its ok flag decides whether the
        // repository is opened.
        val result: GitResult = withContext(Dispatchers.IO) { cloneResult(parent, url, name) }
        net.value = describeAction(label, t("Cloned $name", "已克隆 $name"), result)
        // Cleared here as well, so it is already false while appOpen runs, not only after it
        // returns.
        operationBusy.value = false
        // On failure nothing is opened; the outcome shows only through the net status set above.
        if (result.ok) {
            appOpen(
                dir = File(parent, name), state = state, dialog = dialog, selected = selected, view = view, operation = operation,
                stashSelected = stashSelected, preview = preview, query = query, commitListState = commitListState, scrollTarget = scrollTarget,
                net = net, historyError = historyError, historyLock = historyLock, working = working, previewContent = previewContent,
                stashes = stashes, hoveredRef = hoveredRef, operationBusy = operationBusy, conflictDrafts = conflictDrafts, draftSession = draftSession,
                changesFocus = changesFocus, pullDialog = pullDialog, menu = menu, branchDrop = branchDrop, refsSeen = refsSeen, loading = loading,
                openGeneration = openGeneration, scope = scope,
            )
        }
    } finally {
        // Also runs on exceptions and cancellation, so the busy flag can never stay true.
        operationBusy.value = false
    }
}
