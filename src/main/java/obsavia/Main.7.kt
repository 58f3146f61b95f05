package obsavia

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import obsavia.git.GitCli
import obsavia.git.OperationIntent
import obsavia.git.OperationPlan
import obsavia.git.RefLabel
import obsavia.git.executePlan
import obsavia.git.planOperation
import obsavia.ui.DialogSpec
import obsavia.ui.GitActions
import obsavia.ui.NetOp
import obsavia.ui.operationTitles
import obsavia.ui.t
import java.io.File
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

// Helpers that build confirmation dialogs and run fetch, rebase and plan actions through the git runner.

private fun abortOperation(
    workTree: File,
    cli: GitCli,
    scope: CoroutineScope,
    operationBusy: MutableState<String?>,
    loading: MutableState<Boolean>,
    pullDialog: MutableState<Boolean>,
    net: MutableState<NetState>,
    runningOperation: RunningOperation,
    conflictDrafts: SnapshotStateMap<String, RebaseRecordRewrite>,
    state: MutableState<RepoState>,
    working: MutableState<WorkingStatus>,
    stashes: MutableState<List<StashEntry>>,
    operation: MutableState<GitOperationState>,
    draftSession: MutableState<String?>,
    workingReloads: MutableState<Int>,
    refsSeen: MutableState<Set<String>>,
    dialog: MutableState<DialogSpec?>,
    openGeneration: MutableState<Int>,
    commitListState: LazyListState,
    historyLock: Mutex,
    selected: MutableState<String?>,
    historyError: MutableState<String?>,
    previewContent: MutableState<PreviewContent?>,
    view: MutableState<DiagramView>,
    stashSelected: MutableState<StashEntry?>,
    changesFocus: MutableState<ChangesFocus?>,
    hoveredRef: MutableState<String?>,
    query: MutableState<String>,
    preview: MutableState<OperationIntent?>,
    branchDrop: MutableState<Pair<RefLabel, RefLabel>?>,
    menu: MutableState<Pair<RefLabel, String>?>,
    scrollTarget: MutableState<ScrollTarget?>,
) {
    // The abort goes through `runNet` with `NetOp.ABORT`, sharing the busy, loading and reload
    // handling used by the network operations.
    runNet(
        workTree,
        cli,
        scope,
        operationBusy,
        loading,
        pullDialog,
        net,
        runningOperation,
        conflictDrafts,
        state,
        working,
        stashes,
        operation,
        draftSession,
        workingReloads,
        refsSeen,
        dialog,
        openGeneration,
        commitListState,
        historyLock,
        selected,
        historyError,
        previewContent,
        view,
        stashSelected,
        changesFocus,
        hoveredRef,
        query,
        preview,
        branchDrop,
        menu,
        scrollTarget,
        NetOp.ABORT,
    )
}

private fun showAbortDialog(
    workTree: File,
    cli: GitCli,
    scope: CoroutineScope,
    operationBusy: MutableState<String?>,
    loading: MutableState<Boolean>,
    pullDialog: MutableState<Boolean>,
    net: MutableState<NetState>,
    runningOperation: RunningOperation,
    conflictDrafts: SnapshotStateMap<String, RebaseRecordRewrite>,
    state: MutableState<RepoState>,
    working: MutableState<WorkingStatus>,
    stashes: MutableState<List<StashEntry>>,
    operation: MutableState<GitOperationState>,
    draftSession: MutableState<String?>,
    workingReloads: MutableState<Int>,
    refsSeen: MutableState<Set<String>>,
    dialog: MutableState<DialogSpec?>,
    openGeneration: MutableState<Int>,
    commitListState: LazyListState,
    historyLock: Mutex,
    selected: MutableState<String?>,
    historyError: MutableState<String?>,
    previewContent: MutableState<PreviewContent?>,
    view: MutableState<DiagramView>,
    stashSelected: MutableState<StashEntry?>,
    changesFocus: MutableState<ChangesFocus?>,
    hoveredRef: MutableState<String?>,
    query: MutableState<String>,
    preview: MutableState<OperationIntent?>,
    branchDrop: MutableState<Pair<RefLabel, RefLabel>?>,
    menu: MutableState<Pair<RefLabel, String>?>,
    scrollTarget: MutableState<ScrollTarget?>,
) {
    // Only the confirm callback triggers the abort; both callback arguments are ignored.
    // `destructive` marks the confirm button as discarding work, here any unsaved conflict
    // resolutions.
    dialog.value =
        DialogSpec(
            title = t("Abort operation", "中止操作"),
            body =
                t(
                    "Discard the current conflict resolutions and abort?",
                    "放弃当前冲突处理结果并中止？",
                ),
            confirmLabel = t("Abort", "中止"),
            destructive = true,
        ) { _, _ ->
            abortOperation(
                workTree,
                cli,
                scope,
                operationBusy,
                loading,
                pullDialog,
                net,
                runningOperation,
                conflictDrafts,
                state,
                working,
                stashes,
                operation,
                draftSession,
                workingReloads,
                refsSeen,
                dialog,
                openGeneration,
                commitListState,
                historyLock,
                selected,
                historyError,
                previewContent,
                view,
                stashSelected,
                changesFocus,
                hoveredRef,
                query,
                preview,
                branchDrop,
                menu,
                scrollTarget,
            )
        }
}

private fun onBranchDropped(
    branchDrop: MutableState<Pair<RefLabel, RefLabel>?>,
    a: RefLabel,
    b: RefLabel,
) {
    // The drop is only recorded, with the pair order kept as (a, b), and is acted on elsewhere;
    // swapping the two would change which branch is treated as the source.
    branchDrop.value = a to b
}

private fun GitActions.fetchAction(
    remote: String,
) = run(t("Fetching", "正在获取"), t("Fetched", "已获取")) {
    // Fetches only the named remote.
    fetch(remote)
}

private fun GitActions.rebaseAction(
    interactiveBase: MutableState<String?>,
    intent: OperationIntent,
) {
    // Cleared before `run` is called, so the interactive base is reset whatever the rebase's
    // outcome.
    interactiveBase.value = null
    run(t("Rebasing", "正在变基"), t("Rebased", "已变基")) {
        // The plan is built inside the `run` block, so it reflects the repository as it stands
        // when the block executes, not when the action was requested.
        val plan = planOperation(this, intent)
        executePlan(this, plan)
    }
}

private fun GitActions.planAction(
    preview: MutableState<OperationIntent?>,
    plan: OperationPlan,
) {
    // The preview is dismissed before execution starts, so it closes even if the plan fails.
    preview.value = null
    // The started and finished titles come from the plan's intent, so each kind of operation
    // reports its own wording.
    val (started, done) = operationTitles(plan.intent)
    run(started, done) { executePlan(this, plan) }
}
