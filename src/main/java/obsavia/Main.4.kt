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
import obsavia.ui.changes.ConflictDraft
import obsavia.ui.describeAction
import obsavia.ui.preview.PreviewContent
import obsavia.ui.t
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * Pushes [branch]. A forced push is first planned off the main thread and
 * only runs once the user confirms it in a dialog.
 */
private fun runBranchPush(cli: GitCli?, scope: kotlinx.coroutines.CoroutineScope, operationBusy: androidx.compose.runtime.MutableState<Boolean>, loading: androidx.compose.runtime.MutableState<Boolean>, repoState: androidx.compose.runtime.MutableState<RepoState?>, workTree: File?, net: androidx.compose.runtime.MutableState<obsavia.ui.NetStatus?>, runningOperation: RunningOperation?, conflictDrafts: androidx.compose.runtime.snapshots.SnapshotStateMap<String, obsavia.ui.changes.ConflictDraft>, working: androidx.compose.runtime.MutableState<List<WorkingFile>>, stashes: androidx.compose.runtime.MutableState<List<StashEntry>>, operation: androidx.compose.runtime.MutableState<GitOperation?>, draftSession: androidx.compose.runtime.MutableState<String?>, workingReloads: androidx.compose.runtime.MutableState<Int>, refsSeen: androidx.compose.runtime.MutableState<String>, dialog: androidx.compose.runtime.MutableState<obsavia.ui.DialogSpec?>, openGeneration: androidx.compose.runtime.MutableState<Long>, commitListState: androidx.compose.foundation.lazy.LazyListState, historyLock: kotlinx.coroutines.sync.Mutex, selected: androidx.compose.runtime.MutableState<obsavia.git.CommitInfo?>, historyError: androidx.compose.runtime.MutableState<String?>, previewContent: androidx.compose.runtime.MutableState<obsavia.ui.preview.PreviewContent?>, view: androidx.compose.runtime.MutableState<MainView>, stashSelected: androidx.compose.runtime.MutableState<String?>, changesFocus: androidx.compose.runtime.MutableState<String?>, hoveredRef: androidx.compose.runtime.MutableState<RefTarget?>, query: androidx.compose.runtime.MutableState<String>, preview: androidx.compose.runtime.MutableState<obsavia.git.OperationIntent?>, branchDrop: androidx.compose.runtime.MutableState<Pair<RefLabel, RefLabel>?>, pullDialog: androidx.compose.runtime.MutableState<Boolean>, menu: androidx.compose.runtime.MutableState<List<obsavia.ui.MenuEntry>>, scrollTarget: androidx.compose.runtime.MutableState<String?>, branch: String, force: Boolean) {
    // Without a CLI there is nothing to push, and the request is dropped without any status.
    val git = cli ?: return
    // A push is ignored while another operation or a load is in progress, so two git commands are
    // not started on top of each other.
    if (operationBusy.value || loading.value) return
    if (!force) {
        // A plain push goes straight to execution with a null plan. Only the forced path supplies
        // a plan, and only after confirmation.
        runBranchPushExecute(git, branch, repoState, cli, workTree, scope, operationBusy, loading, net, runningOperation, conflictDrafts, working, stashes, operation, draftSession, workingReloads, refsSeen, dialog, openGeneration, commitListState, historyLock, selected, historyError, previewContent, view, stashSelected, changesFocus, hoveredRef, query, preview, branchDrop, pullDialog, menu, scrollTarget, null)
        return
    }
    // The caller returns at once; nothing is pushed here. The push starts only from the dialog's
    // confirm action.
    scope.launch {
        // Resolve the force-push plan off the main thread.
        val plan = withContext(Dispatchers.IO) {
            planBranchForcePush(git, branch)
        }
        // The open repository, the busy flags or the dialog may have changed
        // while planning; the dialog is only offered if none of them did.
        val current = repoState.value
        // The check compares against git.workTree, the CLI the plan was built with, rather than
        // the workTree parameter, so a plan from a previously open repository is dropped.
        if (current?.repo?.workTree != git.workTree || operationBusy.value || loading.value || dialog.value != null) return@launch
        // Without a plan, no dialog is offered. The user sees a FAILED banner that points to
        // fetching the upstream.
        if (plan == null) {
            net.value = NetStatus(t("Couldn't prepare force push", "无法准备强制推送"), t("Fetch $branch's remote upstream to verify its current commit.", "请确认 $branch 已配置远程上游，并先获取该远程分支。"), NetState.FAILED)
            return@launch
        }
        // Confirming ignores both callback arguments and runs with the branch and plan captured
        // here. The message shows only the first 12 characters of the expected remote commit.
        setDialog(dialog, DialogSpec(title = t("Force push $branch → ${plan.destination}", "强制推送 $branch → ${plan.destination}"), message = t("Replace ${plan.destination} with your local $branch. Commits unique to the remote branch will be removed from it. Git will refuse to overwrite a remote commit other than ${plan.expectedRemote.take(12)}.", "用本地 $branch 覆盖 ${plan.destination}，移除只存在于该远程分支的提交。远程提交与 ${plan.expectedRemote.take(12)} 不符时，Git 会拒绝覆盖。"), confirmLabel = t("Force push", "强制推送"), danger = true, onConfirm = { _, _ ->
            runBranchPushExecute(git, branch, repoState, cli, workTree, scope, operationBusy, loading, net, runningOperation, conflictDrafts, working, stashes, operation, draftSession, workingReloads, refsSeen, dialog, openGeneration, commitListState, historyLock, selected, historyError, previewContent, view, stashSelected, changesFocus, hoveredRef, query, preview, branchDrop, pullDialog, menu, scrollTarget, plan
            )
        }))
    }
}

/** Puts [v] into the dialog slot. */
private fun setDialog(d: MutableState<DialogSpec?>, v: DialogSpec) { d.value = v }

/**
 * Runs [op] through [runOp] behind a RUNNING banner; [describeResult] turns
 * the finished [GitResult] into the final status.
 */
private fun runDescribedOperation(cli: GitCli, workTree: File, scope: kotlinx.coroutines.CoroutineScope, operationBusy: MutableState<Boolean>, loading: MutableState<Boolean>, net: MutableState<NetStatus?>, runningOperation: RunningOperation?, conflictDrafts: SnapshotStateMap<String, ConflictDraft>, repoState: MutableState<RepoState?>, working: MutableState<List<WorkingFile>>, stashes: MutableState<List<StashEntry>>, operation: MutableState<GitOperation?>, draftSession: MutableState<String?>, workingReloads: MutableState<Int>, refsSeen: MutableState<String>, dialog: MutableState<DialogSpec?>, openGeneration: MutableState<Long>, commitListState: LazyListState, historyLock: Mutex, selected: MutableState<CommitInfo?>, historyError: MutableState<String?>, previewContent: MutableState<PreviewContent?>, view: MutableState<MainView>, stashSelected: MutableState<String?>, changesFocus: MutableState<String?>, hoveredRef: MutableState<RefTarget?>, query: MutableState<String>, preview: MutableState<OperationIntent?>, branchDrop: MutableState<Pair<RefLabel, RefLabel>?>, pullDialog: MutableState<Boolean>, menu: MutableState<List<MenuEntry>>, scrollTarget: MutableState<String?>, running: String, done: String, op: (GitCli) -> GitResult) {
    // The RUNNING banner starts with an empty detail. The finished result is mapped through
    // describeResult with the same running and done labels.
    runOp(cli, workTree, scope, operationBusy, loading, net, runningOperation, conflictDrafts, repoState, working, stashes, operation, draftSession, workingReloads, refsSeen, dialog, openGeneration, commitListState, historyLock, selected, historyError, previewContent, view, stashSelected, changesFocus, hoveredRef, query, preview, branchDrop, pullDialog, menu, scrollTarget, NetStatus(running, detail = "", state = NetState.RUNNING), { describeResult(running, done, it) }, op = op)
}

/** Maps a finished [GitResult] to the banner status. */
private fun describeResult(running: String, done: String, r: GitResult): NetStatus = describeAction(running, done, r)
