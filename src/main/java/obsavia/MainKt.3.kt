package obsavia

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import obsavia.git.CommitInfo
import obsavia.git.CompareRequest
import obsavia.git.GitOperation
import obsavia.git.GitRepo
import obsavia.git.OperationIntent
import obsavia.git.RefLabel
import obsavia.git.RefTarget
import obsavia.git.ResetMode
import obsavia.git.StashEntry
import obsavia.git.SubmoduleInfo
import obsavia.git.WorkingFile
import obsavia.git.WorktreeInfo
import obsavia.git.repoNameFromUrl
import obsavia.platform.chooseDirectory
import obsavia.ui.DialogSpec
import obsavia.ui.MenuEntry
import obsavia.ui.NetStatus
import obsavia.ui.t
import obsavia.ui.changes.ConflictDraft
import obsavia.ui.preview.PreviewContent
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

// Releases the open repository when the effect leaves the composition.
private fun appLambda121Lambda120(stateDelegate: MutableState<RepoState?>, scope: DisposableEffectScope): DisposableEffectResult = scope.onDispose {
    // The state is read when the effect is disposed, so whichever repository is open at that
    // moment is closed. If none is open, nothing happens.
    appLambda8(stateDelegate)?.repo?.close()
}

/** Ask-clone step two: let the user pick the parent dir, then clone. */
private fun appAskCloneLambda125(scope: CoroutineScope, stateDelegate: MutableState<RepoState?>, operationBusyDelegate: MutableState<Boolean>, netDelegate: MutableState<NetStatus?>, conflictDrafts: SnapshotStateMap<String, ConflictDraft>, dialogDelegate: MutableState<DialogSpec?>, openGenerationDelegate: MutableState<Long>, loadingDelegate: MutableState<Boolean>, commitListState: LazyListState, historyLock: Mutex, selectedDelegate: MutableState<CommitInfo?>, historyErrorDelegate: MutableState<String?>, refsSeenDelegate: MutableState<String>, previewContentDelegate: MutableState<PreviewContent?>, viewDelegate: MutableState<MainView?>, workingDelegate: MutableState<List<WorkingFile>?>, stashesDelegate: MutableState<List<StashEntry>?>, operationDelegate: MutableState<GitOperation?>, draftSessionDelegate: MutableState<String?>, stashSelectedDelegate: MutableState<String?>, changesFocusDelegate: MutableState<String?>, hoveredRefDelegate: MutableState<RefTarget?>, queryDelegate: MutableState<String?>, previewDelegate: MutableState<OperationIntent?>, branchDropDelegate: MutableState<Pair<RefLabel, RefLabel>?>, pullDialogDelegate: MutableState<Boolean>, menuDelegate: MutableState<List<MenuEntry>?>, scrollTargetDelegate: MutableState<String?>, url: String, mode: ResetMode): Unit {
    // The picker starts in the parent of the open repository's work tree, so the clone can go
    // beside it. With no repository open, the start directory is null.
    val picked = chooseDirectory(t("Choose where to save it", "选择保存到哪个文件夹"), appLambda8(stateDelegate)?.repo?.workTree?.getParentFile())
    // Cancelling the picker returns before the busy flag is touched, so nothing has to be undone.
    if (picked == null) return
    // The folder name comes only from the URL. The directory chosen by the user is used as the
    // parent, not as the target itself.
    val name = repoNameFromUrl(url)
    // The busy check comes after the picker returns, so an operation started while the picker was
    // open makes this clone stop here, silently.
    if (appLambda28(operationBusyDelegate)) return
    // The flag is set before the coroutine launches, so a second request arriving before
    // askCloneTask starts already sees it as busy. The same flag is handed to askCloneTask.
    appLambda29(operationBusyDelegate, true)
    scope.launch {
        askCloneTask(name, picked, netDelegate, url, operationBusyDelegate, conflictDrafts, scope, stateDelegate, dialogDelegate, openGenerationDelegate, loadingDelegate, commitListState, historyLock, selectedDelegate, historyErrorDelegate, refsSeenDelegate, previewContentDelegate, viewDelegate, workingDelegate, stashesDelegate, operationDelegate, draftSessionDelegate, stashSelectedDelegate, changesFocusDelegate, hoveredRefDelegate, queryDelegate, previewDelegate, branchDropDelegate, pullDialogDelegate, menuDelegate, scrollTargetDelegate)
    }
}

/**
 * Step one of cloning: it only shows the URL dialog. Nothing is cloned or marked busy until the
 * user confirms and picks a directory.
 */
internal fun appAskClone(scope: CoroutineScope, stateDelegate: MutableState<RepoState?>, operationBusyDelegate: MutableState<Boolean>, netDelegate: MutableState<NetStatus?>, conflictDrafts: SnapshotStateMap<String, ConflictDraft>, dialogDelegate: MutableState<DialogSpec?>, openGenerationDelegate: MutableState<Long>, loadingDelegate: MutableState<Boolean>, commitListState: LazyListState, historyLock: Mutex, selectedDelegate: MutableState<CommitInfo?>, historyErrorDelegate: MutableState<String?>, refsSeenDelegate: MutableState<String>, previewContentDelegate: MutableState<PreviewContent?>, viewDelegate: MutableState<MainView?>, workingDelegate: MutableState<List<WorkingFile>?>, stashesDelegate: MutableState<List<StashEntry>?>, operationDelegate: MutableState<GitOperation?>, draftSessionDelegate: MutableState<String?>, stashSelectedDelegate: MutableState<String?>, changesFocusDelegate: MutableState<String?>, hoveredRefDelegate: MutableState<RefTarget?>, queryDelegate: MutableState<String?>, previewDelegate: MutableState<OperationIntent?>, branchDropDelegate: MutableState<Pair<RefLabel, RefLabel>?>, pullDialogDelegate: MutableState<Boolean>, menuDelegate: MutableState<List<MenuEntry>?>, scrollTargetDelegate: MutableState<String?>) {
    // On confirm, the dialog hands over the entered text as url, and the step-two function
    // receives it together with mode.
    appLambda59(dialogDelegate,
        DialogSpec(title = t("Clone repository", "克隆仓库"), body = t("Enter the repository URL. Next, choose where to save it.", "输入仓库地址，下一步选择保存到哪个文件夹。"), confirmLabel = t("Next", "下一步"), fieldLabel = t("Repository URL", "仓库地址")) { url, mode ->
            appAskCloneLambda125(
                scope,
                stateDelegate,
                operationBusyDelegate,
                netDelegate,
                conflictDrafts,
                dialogDelegate,
                openGenerationDelegate,
                loadingDelegate,
                commitListState,
                historyLock,
                selectedDelegate,
                historyErrorDelegate,
                refsSeenDelegate,
                previewContentDelegate,
                viewDelegate,
                workingDelegate,
                stashesDelegate,
                operationDelegate,
                draftSessionDelegate,
                stashSelectedDelegate,
                changesFocusDelegate,
                hoveredRefDelegate,
                queryDelegate,
                previewDelegate,
                branchDropDelegate,
                pullDialogDelegate,
                menuDelegate,
                scrollTargetDelegate,
                url,
                mode
            )
        }
    )
}

private fun appLambda131(paletteOpenDelegate: MutableState<Boolean>): Boolean = paletteOpenDelegate.value

private fun appLambda132(paletteOpenDelegate: MutableState<Boolean>, value: Boolean) {
    paletteOpenDelegate.value = value
}

private fun appLambda136(worktreesDelegate: MutableState<List<WorktreeInfo>?>): List<WorktreeInfo>? = worktreesDelegate.value

private fun appLambda137(worktreesDelegate: MutableState<List<WorktreeInfo>?>, list: List<WorktreeInfo>?) {
    worktreesDelegate.value = list
}

private fun appLambda139(submodulesDelegate: MutableState<List<SubmoduleInfo>?>): List<SubmoduleInfo>? = submodulesDelegate.value

private fun appLambda140(submodulesDelegate: MutableState<List<SubmoduleInfo>?>, list: List<SubmoduleInfo>?) {
    submodulesDelegate.value = list
}

/**
 * This is internal, unlike the other accessors here, so the branch sync map can be read outside
 * this file.
 */
internal fun appLambda142(branchSyncDelegate: MutableState<Map<String, GitRepo.BranchSync>?>): Map<String, GitRepo.BranchSync>? = branchSyncDelegate.value

private fun appLambda143(branchSyncDelegate: MutableState<Map<String, GitRepo.BranchSync>?>, map: Map<String, GitRepo.BranchSync>?) {
    branchSyncDelegate.value = map
}

private fun appLambda145(compareDelegate: MutableState<CompareRequest?>): CompareRequest? = compareDelegate.value

private fun appLambda146(compareDelegate: MutableState<CompareRequest?>, request: CompareRequest?) {
    compareDelegate.value = request
}
