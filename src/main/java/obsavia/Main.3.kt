package obsavia

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import obsavia.git.CommitInfo
import obsavia.git.GitCli
import obsavia.git.GitOperation
import obsavia.git.GitResult
import obsavia.git.OperationIntent
import obsavia.git.PullSettings
import obsavia.git.RefLabel
import obsavia.git.RefTarget
import obsavia.git.StashEntry
import obsavia.git.WorkingFile
import obsavia.git.pull
import obsavia.ui.DialogSpec
import obsavia.ui.MenuEntry
import obsavia.ui.NetOp
import obsavia.ui.NetState
import obsavia.ui.NetStatus
import obsavia.ui.changes.ConflictDraft
import obsavia.ui.describe
import obsavia.ui.describeAction
import obsavia.ui.preview.PreviewContent
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * Runs [op] through [runOp] under a running [NetStatus] labelled [running]; the result is
 * described with [running] and [done], and [completed] is handed on to [runOp].
 */
private fun startAction(
    cli: GitCli?,
    workTree: File,
    scope: CoroutineScope,
    operationBusy: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    net: MutableState<NetStatus?>,
    runningOperation: RunningOperation,
    conflictDrafts: SnapshotStateMap<String, ConflictDraft>,
    state: MutableState<RepoState>,
    working: MutableState<List<WorkingFile>>,
    stashes: MutableState<List<StashEntry>>,
    operation: MutableState<GitOperation>,
    draftSession: MutableState<String?>,
    workingReloads: MutableState<Int>,
    refsSeen: MutableState<String?>,
    dialog: MutableState<DialogSpec>,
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
    menu: MutableState<List<MenuEntry>>,
    scrollTarget: MutableState<String?>,
    running: String,
    done: String,
    op: (GitCli) -> GitResult,
    completed: (Boolean) -> Unit,
) {
    // Differs from startActionWithErrors only in showErrors = false, so keep the other arguments
    // of the two in step. The banner detail is left blank and running is the only label. Both
    // running and done are passed to describeAction so it can word the outcome. refreshAfter =
    // false is passed explicitly rather than taken from runOp's default.
    runOp(
        cli, workTree, scope, operationBusy, loading, net, runningOperation, conflictDrafts,
        state, working, stashes, operation, draftSession, workingReloads, refsSeen,
        dialog, openGeneration, commitListState, historyLock, selected, historyError, previewContent, view,
        stashSelected, changesFocus, hoveredRef,
        query, preview, branchDrop, pullDialog, menu, scrollTarget,
        status = NetStatus(running, "", NetState.RUNNING),
        describe = { describeAction(running, done, it) },
        refreshAfter = false,
        completed = completed,
        showErrors = false,
        op = op,
    )
}

/**
 * Like [startAction], with [runOp]'s error reporting turned on.
 */
private fun startActionWithErrors(
    cli: GitCli?,
    workTree: File,
    scope: CoroutineScope,
    operationBusy: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    net: MutableState<NetStatus?>,
    runningOperation: RunningOperation,
    conflictDrafts: SnapshotStateMap<String, ConflictDraft>,
    state: MutableState<RepoState>,
    working: MutableState<List<WorkingFile>>,
    stashes: MutableState<List<StashEntry>>,
    operation: MutableState<GitOperation>,
    draftSession: MutableState<String?>,
    workingReloads: MutableState<Int>,
    refsSeen: MutableState<String?>,
    dialog: MutableState<DialogSpec>,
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
    menu: MutableState<List<MenuEntry>>,
    scrollTarget: MutableState<String?>,
    running: String,
    done: String,
    op: (GitCli) -> GitResult,
    completed: (Boolean) -> Unit,
) {
    // Same as startAction apart from showErrors = true. Any change to the shared arguments has to
    // be made in both places.
    runOp(
        cli, workTree, scope, operationBusy, loading, net, runningOperation, conflictDrafts,
        state, working, stashes, operation, draftSession, workingReloads, refsSeen,
        dialog, openGeneration, commitListState, historyLock, selected, historyError, previewContent, view,
        stashSelected, changesFocus, hoveredRef,
        query, preview, branchDrop, pullDialog, menu, scrollTarget,
        status = NetStatus(running, "", NetState.RUNNING),
        describe = { describeAction(running, done, it) },
        refreshAfter = false,
        completed = completed,
        showErrors = true,
        op = op,
    )
}

/**
 * Pulls with [settings], showing `remote/branch` in the running banner; everything else
 * uses [runOp]'s defaults.
 */
private fun runPull(
    cli: GitCli?,
    workTree: File,
    scope: CoroutineScope,
    operationBusy: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    net: MutableState<NetStatus?>,
    runningOperation: RunningOperation,
    conflictDrafts: SnapshotStateMap<String, ConflictDraft>,
    state: MutableState<RepoState>,
    working: MutableState<List<WorkingFile>>,
    stashes: MutableState<List<StashEntry>>,
    operation: MutableState<GitOperation>,
    draftSession: MutableState<String?>,
    workingReloads: MutableState<Int>,
    refsSeen: MutableState<String?>,
    dialog: MutableState<DialogSpec>,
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
    menu: MutableState<List<MenuEntry>>,
    scrollTarget: MutableState<String?>,
    settings: PullSettings,
) {
    // The detail reads remote and branch joined by a slash, e.g. remote "origin" and branch "main"
    // give "origin/main". The shimmering banner marks network work, which the plain action banners
    // do not. refreshAfter, completed and showErrors are left to runOp's defaults, so changing
    // those defaults changes how pulls behave.
    runOp(
        cli, workTree, scope, operationBusy, loading, net, runningOperation, conflictDrafts,
        state, working, stashes, operation, draftSession, workingReloads, refsSeen,
        dialog, openGeneration, commitListState, historyLock, selected, historyError, previewContent, view,
        stashSelected, changesFocus, hoveredRef,
        query, preview, branchDrop, pullDialog, menu, scrollTarget,
        status = NetStatus(
            NetOp.PULL.running, "${settings.remote}/${settings.branch}", NetState.RUNNING,
            shimmer = true,
        ),
        describe = { describe(NetOp.PULL, it) },
        op = { pull(settings) },
    )
}

/**
 * Entry for pulling: reads the saved pull settings off the main thread, then opens the pull
 * dialog when there are none, or pulls with them right away.
 */
private fun startPull(
    cli: GitCli?,
    scope: CoroutineScope,
    operationBusy: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    pullDialog: MutableState<Boolean>,
    workTree: java.io.File,
    net: MutableState<NetStatus?>,
    runningOperation: RunningOperation,
    conflictDrafts: SnapshotStateMap<String, ConflictDraft>,
    state: MutableState<RepoState>,
    working: MutableState<List<WorkingFile>>,
    stashes: MutableState<List<StashEntry>>,
    operation: MutableState<GitOperation>,
    draftSession: MutableState<String?>,
    workingReloads: MutableState<Int>,
    refsSeen: MutableState<String?>,
    dialog: MutableState<DialogSpec>,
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
    menu: MutableState<List<MenuEntry>>,
    scrollTarget: MutableState<String?>,
) {
    // Without a repository there is nothing to pull, and this returns silently without opening the
    // dialog.
    if (cli == null) return
    // A non-null local that the IO block can capture, so savedPullSettings receives a GitCli
    // rather than a nullable value.
    val git = cli
    // Nothing starts while another operation or a load is running.
    if (operationBusy.value || loading.value) return
    // The settings are read on a coroutine so the file access stays off the main thread. Nothing
    // marks the repository busy in this function, so it is only guarded by the check after the
    // read.
    scope.launch {
        // Read the saved settings on IO, then re-check the gate before acting on them.
        val settings = withContext(Dispatchers.IO) { savedPullSettings(git) }
        // The gate is checked again after the IO read because another operation or a load may have
        // started while the settings were being read. Acting on the earlier check could start a
        // pull on top of it.
        if (cli !== git || operationBusy.value || loading.value) return@launch
        // Without saved settings no remote or branch is guessed; the dialog is opened and nothing
        // runs now.
        if (settings == null) pullDialog.value = true
        else runPull(
            cli, workTree, scope, operationBusy, loading, net, runningOperation, conflictDrafts,
            state, working, stashes, operation, draftSession, workingReloads, refsSeen,
            dialog, openGeneration, commitListState, historyLock, selected, historyError, previewContent,
            view,
            stashSelected, changesFocus, hoveredRef, query, preview, branchDrop, pullDialog,
            menu, scrollTarget, settings,
        )
    }
}
