package obsavia

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import obsavia.git.BranchForcePush
import obsavia.git.CommitInfo
import obsavia.git.GitCli
import obsavia.git.GitFailure
import obsavia.git.GitOperation
import obsavia.git.OperationIntent
import obsavia.git.RefLabel
import obsavia.git.RefTarget
import obsavia.git.StashEntry
import obsavia.git.WorkingFile
import obsavia.ui.DialogSpec
import obsavia.ui.MenuEntry
import obsavia.ui.NetOp
import obsavia.ui.NetState
import obsavia.ui.NetStatus
import obsavia.ui.changes.ConflictDraft
import obsavia.ui.describe
import obsavia.ui.preview.PreviewContent
import obsavia.ui.t
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * Runs a network operation against the open repository. Pull goes through its own flow, and a
 * force push waits for the user to confirm.
 */
private fun appRunNet(workTree: File?, cli: GitCli, scope: CoroutineScope, operationBusy: MutableState<Boolean>, loading: MutableState<Boolean>, pullDialog: MutableState<Boolean>, net: MutableState<NetStatus>, runningOperation: RunningOperation?, conflictDrafts: SnapshotStateMap<String, ConflictDraft>, repoState: MutableState<RepoState?>, working: MutableState<List<WorkingFile>>, stashes: MutableState<List<StashEntry>>, operation: MutableState<GitOperation?>, draftSession: MutableState<String>, workingReloads: MutableState<Int>, refsSeen: MutableState<String?>, dialog: MutableState<DialogSpec>, openGeneration: MutableState<Long>, commitListState: LazyListState, historyLock: Mutex, selected: MutableState<CommitInfo?>, historyError: MutableState<String?>, previewContent: MutableState<PreviewContent>, view: MutableState<MainView>, stashSelected: MutableState<String?>, changesFocus: MutableState<String?>, hoveredRef: MutableState<RefTarget?>, query: MutableState<String>, preview: MutableState<OperationIntent?>, branchDrop: MutableState<Pair<RefLabel, RefLabel>?>, menu: MutableState<List<MenuEntry>>, scrollTarget: MutableState<String?>, op: NetOp, confirmed: Boolean = false) {
        if (op == NetOp.PULL) {
            appStartPull(cli, scope, operationBusy, loading, pullDialog, workTree, net, runningOperation, conflictDrafts, repoState, working, stashes, operation, draftSession, workingReloads, refsSeen, dialog, openGeneration, commitListState, historyLock, selected, historyError, previewContent, view, stashSelected, changesFocus, hoveredRef, query, preview, branchDrop, menu, scrollTarget);
            return;
        }
        // A force push only runs after the user confirms it in a dialog.
        if ((op == NetOp.FORCE_PUSH) && (!confirmed)) {
            // Confirming calls this function again with confirmed = true, so the second pass skips
            // this dialog and runs the push.
            dialog.value = DialogSpec(t("Force push", "强制推送"), t("Replace the remote branch with your local one. Commits that exist only on the remote branch will be removed from it. Git refuses if the remote changed since your last fetch.", "用本地分支覆盖远程分支，只存在于远程分支上的提交会从它上面消失。如果远程在你上次获取之后又变了，Git 会拒绝。"), t("Force push", "强制推送"), destructive = true, onConfirm = { _, _ ->
                appRunNet(workTree, cli, scope, operationBusy, loading, pullDialog, net, runningOperation, conflictDrafts, repoState, working, stashes, operation, draftSession, workingReloads, refsSeen, dialog, openGeneration, commitListState, historyLock, selected, historyError, previewContent, view, stashSelected, changesFocus, hoveredRef, query, preview, branchDrop, menu, scrollTarget, op, true);
            });
            return;
        }
        // An abort cannot itself be cancelled, while every other operation can. With no work tree
        // open, the status name is empty.
        appRunOp(cli, workTree, scope, operationBusy, loading, net, runningOperation, conflictDrafts, repoState, working, stashes, operation, draftSession, workingReloads, refsSeen, dialog, openGeneration, commitListState, historyLock, selected, historyError, previewContent, view, stashSelected, changesFocus, hoveredRef, query, preview, branchDrop, pullDialog, menu, scrollTarget, NetStatus(op.running, workTree?.name ?: "", NetState.RUNNING, cancellable = op != NetOp.ABORT), { result ->
            describe(op, result)
        }) {
            when (op) {
                NetOp.FETCH -> fetch()
                NetOp.PUSH -> push()
                NetOp.FORCE_PUSH -> push(true)
                // Never reached, because a pull returns earlier through appStartPull. Reaching it
                // would mean the early return was removed.
                NetOp.PULL -> throw IllegalStateException("Pull runs through startPull")
                NetOp.ABORT -> abortOperation()
            }
        };
    }

/**
 * Pushes one branch. A non-null plan turns this into a force push to the plan's destination.
 */
private fun appRunBranchPushExecute(git: GitCli, branch: String, repoState: MutableState<RepoState?>, cli: GitCli, workTree: File?, scope: CoroutineScope, operationBusy: MutableState<Boolean>, loading: MutableState<Boolean>, net: MutableState<NetStatus>, runningOperation: RunningOperation?, conflictDrafts: SnapshotStateMap<String, ConflictDraft>, working: MutableState<List<WorkingFile>>, stashes: MutableState<List<StashEntry>>, operation: MutableState<GitOperation?>, draftSession: MutableState<String>, workingReloads: MutableState<Int>, refsSeen: MutableState<String?>, dialog: MutableState<DialogSpec>, openGeneration: MutableState<Long>, commitListState: LazyListState, historyLock: Mutex, selected: MutableState<CommitInfo?>, historyError: MutableState<String?>, previewContent: MutableState<PreviewContent>, view: MutableState<MainView>, stashSelected: MutableState<String?>, changesFocus: MutableState<String?>, hoveredRef: MutableState<RefTarget?>, query: MutableState<String>, preview: MutableState<OperationIntent?>, branchDrop: MutableState<Pair<RefLabel, RefLabel>?>, pullDialog: MutableState<Boolean>, menu: MutableState<List<MenuEntry>>, scrollTarget: MutableState<String?>, plan: BranchForcePush?) {
        // Skip the push if another repository was opened in the meantime.
        if (repoState.value?.repo?.workTree != git.workTree) {
            return;
        }
        val op = if (plan != null) NetOp.FORCE_PUSH else NetOp.PUSH;
        // With a plan, the label shows both ends, e.g. branch "dev" and destination "release" give
        // "dev → release". Without a plan it is just the branch name.
        val target = plan?.let { (branch + " → ") + it.destination } ?: branch;
        appRunOp(cli, workTree, scope, operationBusy, loading, net, runningOperation, conflictDrafts, repoState, working, stashes, operation, draftSession, workingReloads, refsSeen, dialog, openGeneration, commitListState, historyLock, selected, historyError, previewContent, view, stashSelected, changesFocus, hoveredRef, query, preview, branchDrop, pullDialog, menu, scrollTarget, NetStatus(op.running, target, NetState.RUNNING, cancellable = true), { result ->
            var status: NetStatus = describe(op, result);
            // Only a rejected force push gets its own message naming the destination. Every other
            // result keeps the detail from describe.
            val detail = if ((plan != null) && (result.failure == GitFailure.REJECTED)) t(("Git refused to update " + plan.destination) + ". Fetch and review that branch before trying again.", ("Git 拒绝更新 " + plan.destination) + "。请先获取并查看该分支，再决定是否重试。") else status.detail;
            // Rebuilds the status with the chosen detail, keeping components 1, 3, 6, 7, 8 and 11
            // from describe and setting components 4 and 9 to null and 5 and 10 to empty strings.
            status = NetStatus(status.component1(), detail, status.component3(), null, "", status.component6(), status.component7(), status.component8(), null, "", status.component11());
            status
        }) {
            // The plan carries the force push details, so only the plain push uses the branch name
            // directly.
            if (plan != null) pushBranch(plan) else pushBranch(branch)
        };
    }
