package obsavia

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import obsavia.git.CommitInfo
import obsavia.git.GitOperation
import obsavia.git.HistoryScopeException
import obsavia.git.OperationIntent
import obsavia.git.RefLabel
import obsavia.git.RefTarget
import obsavia.git.StashEntry
import obsavia.git.WorkingFile
import obsavia.logic.TextDocument
import obsavia.ui.DialogSpec
import obsavia.ui.MenuEntry
import obsavia.ui.NetState
import obsavia.ui.NetStatus
import obsavia.ui.Settings
import obsavia.ui.changes.ConflictDraft
import obsavia.ui.preview.PreviewContent
import obsavia.ui.t
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Opens [dir] as the current repository. Unsaved conflict drafts of another repository are
 * only dropped after the user confirms; a newer open request supersedes older ones.
 */
private fun appOpen(
    conflictDrafts: SnapshotStateMap<String, ConflictDraft>,
    scope: CoroutineScope,
    state: MutableState<RepoState?>,
    dialog: MutableState<DialogSpec?>,
    operationBusy: MutableState<Boolean>,
    openGeneration: MutableState<Long>,
    loading: MutableState<Boolean>,
    commitListState: LazyListState,
    historyLock: Mutex,
    selected: MutableState<CommitInfo?>,
    historyError: MutableState<String?>,
    refsSeen: MutableState<String?>,
    previewContent: MutableState<PreviewContent?>,
    view: MutableState<MainView>,
    working: MutableState<List<WorkingFile>>,
    stashes: MutableState<List<StashEntry>>,
    operation: MutableState<GitOperation?>,
    draftSession: MutableState<String?>,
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
    dir: File,
    quiet: Boolean,
    minShowMs: Long,
    reportSuccess: Boolean,
    internalRefresh: Boolean,
    discardDrafts: Boolean,
) {
    // Drafts only block opening a different work tree. Canonical paths make two spellings of the
    // same directory count as the same one. Confirming the dialog re-enters with discardDrafts =
    // true, so the check is skipped the second time.
    if (!discardDrafts) {
        val s = state.value
        val currentTree = s?.repo?.workTree?.canonicalFile
        if (currentTree != dir.canonicalFile && conflictDrafts.values.any { it.dirty }) {
            dialog.value = DialogSpec(
                title = t("Discard conflict drafts?", "放弃冲突草稿？"),
                message = t("Save the drafts before switching repositories, or discard them.", "切换仓库前请先保存草稿，或放弃这些草稿。"),
                confirmText = t("Discard and switch", "放弃并切换"),
                destructive = true,
                onConfirm = { _, _ ->
                    appOpen(
                        conflictDrafts, scope, state, dialog, operationBusy, openGeneration, loading,
                        commitListState, historyLock, selected, historyError, refsSeen, previewContent, view,
                        working, stashes, operation, draftSession, stashSelected, changesFocus, hoveredRef,
                        query, preview, branchDrop, pullDialog, menu, scrollTarget, net,
                        dir, quiet, minShowMs, reportSuccess, internalRefresh, discardDrafts = true
                    )
                }
            )
            return
        }
    }
    // While an operation is running, user-requested opens are ignored, but refreshes it triggers
    // itself still go through.
    if (operationBusy.value && !internalRefresh) return
    // Each request takes a new generation number. Every later check compares against it, so a
    // slower, older open can never overwrite the result of a newer one.
    openGeneration.value = openGeneration.value + 1
    val generation = openGeneration.value
    loading.value = true
    scope.launch {
            val startedAt = System.currentTimeMillis()
            loading.value = true
            try {
                val oldState = state.value
                val requestedCommits = buildList {
                    // The last visible row and the selected commit are requested so the reloaded
                    // history reaches at least that far. If their indices are 40 and 12,
                    // requestedCount is 41. It is 0 with no previous state or when neither id is
                    // found.
                    commitListState.layoutInfo.visibleItemsInfo.lastOrNull()?.key.let { it as? String }?.let { add(it) }
                    selected.value?.id?.let { add(it) }
                }
                val requestedCount = oldState?.let { s ->
                    requestedCommits.mapNotNull { s.indexById[it] }.maxOrNull()?.plus(1) ?: 0
                } ?: 0
                // These are filled in by newRepoState on the IO thread and read back after it
                // returns.
                val observedRefs = Ref.ObjectRef<String?>()
                val openedReadme = Ref.ObjectRef<TextDocument?>()
                val opened = withContext(Dispatchers.IO) { newRepoState(dir, observedRefs, oldState, requestedCount, requestedCommits, openedReadme) }
                val elapsed = System.currentTimeMillis() - startedAt
                // Keeps the loading indicator up for at least minShowMs. With 300 ms and an open
                // that took 120 ms, it waits another 180 ms.
                if (elapsed < minShowMs) delay(minShowMs - elapsed)
                // A superseded result must close the repository it just opened.
                if (generation != openGeneration.value) { opened.repo.close(); return@launch }
                val replaced = historyLock.withLock {
                    // Checked again under the lock because a newer request may have started during
                    // the delay or while waiting for the lock.
                    if (generation != openGeneration.value) {
                        opened.repo.close()
                        return@withLock false
                    }
                    state.value?.repo?.close()
                    state.value = opened
                    true
                }
                if (!replaced) return@launch
                historyError.value = null
                refsSeen.value = observedRefs.element
                opened.repo.workTree?.let { Settings.addRecentRepo(it.path) }
                val openedCommits = opened.result.commits
                // The same git directory means this is a refresh. The selection is kept if that
                // commit still exists, otherwise the default is used.
                val preserveSelection = oldState?.repo?.repository?.directory == opened.repo.repository.directory
                selected.value = if (preserveSelection) selected.value?.let { old -> openedCommits.firstOrNull { it.id == old.id } } ?: defaultSelection(openedCommits, opened.headId) else defaultSelection(openedCommits, opened.headId)
                if (!preserveSelection) {
                    val readme = openedReadme.element
                    previewContent.value = readme?.let { PreviewContent.Document(it) }
                    if (previewContent.value != null) view.value = MainView.PREVIEW
                    else if (view.value == MainView.PREVIEW) view.value = MainView.HISTORY
                }
                // A different repository resets every piece of per-repository UI state, including
                // the conflict drafts.
                if (!preserveSelection) {
                    working.value = emptyList()
                    stashes.value = emptyList()
                    operation.value = null
                    draftSession.value = null
                    stashSelected.value = null
                    changesFocus.value = null
                    hoveredRef.value = null
                    query.value = ""
                    preview.value = null
                    branchDrop.value = null
                    pullDialog.value = false
                    conflictDrafts.clear()
                    dialog.value = null
                    menu.value = null
                    scrollTarget.value = selected.value?.id
                }
                if (reportSuccess) {
                    net.value = NetStatus(
                        message = if (preserveSelection) {
                            t("Repository refreshed", "仓库已刷新")
                        } else {
                            t("Repository opened", "仓库已打开")
                        },
                        detail = opened.repo.displayName,
                        state = NetState.DONE
                    )
                }
            } catch (e: Exception) {
                // Cancellation must propagate rather than be reported as a failed open.
                if (e is CancellationException) throw e
                if (e is HistoryScopeException && generation == openGeneration.value) historyError.value = e.message
                // Errors from superseded requests are dropped. History scope errors are shown even
                // for quiet opens.
                if ((!quiet || e is HistoryScopeException) && generation == openGeneration.value) net.value = NetStatus(
                    message = t("Couldn't open repository", "打开仓库失败"),
                    detail = e.message ?: e.toString(),
                    state = NetState.FAILED
                )
            } finally {
                // Only the newest request clears loading, so an older one finishing can't hide the
                // indicator of a newer one.
                if (generation == openGeneration.value) loading.value = false
            }
    }
}
